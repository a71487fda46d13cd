package velvilia.plat;

/**
 * Result of VelviliaPlat.getPoints, called on the worker thread.
 */
public interface PointsCallback {
	void getUpdatePoints(String unit, int points);

	void getUpdatePointsFailed(String message);
}
