// Stand-in for the Dianjoy offer-wall SDK (com.dlnetwork), which no registry serves: the offer
// list a download belongs to.
package com.dlnetwork;

public enum AdType {
    ADLIST, ADSIGNTASKLIST, ADTIMETASKLIST, ADINSTALLTASKLIST
}
