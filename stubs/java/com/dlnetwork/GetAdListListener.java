// Stand-in for the Dianjoy offer-wall SDK (com.dlnetwork): offer list callback.
package com.dlnetwork;

import java.util.List;

public interface GetAdListListener {
    void getAdListSucceeded(List list);

    void getAdListFailed(String message);
}
