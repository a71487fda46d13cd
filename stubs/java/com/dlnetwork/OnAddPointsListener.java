// Stand-in for the Dianjoy offer-wall SDK (com.dlnetwork): points callback of a download.
package com.dlnetwork;

public interface OnAddPointsListener {
    void addPointsSucceeded(String name, String packageName, int points);

    void addPointsFailed(String message);
}
