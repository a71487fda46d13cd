// Stand-in for the Dianjoy offer-wall SDK (com.dlnetwork): task offer list callback.
package com.dlnetwork;

import java.util.List;

public interface GetAdTaskListListener {
    void getAdListSucceeded(List list);

    void getAdListFailed(String message);
}
