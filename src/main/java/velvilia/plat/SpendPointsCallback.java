package velvilia.plat;

/**
 * Result of VelviliaPlat.spendPoints, called on the worker thread.
 */
public interface SpendPointsCallback {
	void getSpendPointsResponse(String unit, int points);

	void getSpendPointsResponseFailed(String message);
}
