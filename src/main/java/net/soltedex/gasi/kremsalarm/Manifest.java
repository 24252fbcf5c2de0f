package net.soltedex.gasi.kremsalarm;

/**
 * This class stores the permission-names defined in the AndroidManifest.xml.
 */
public final class Manifest {
	/**
	 * Must match the permission name declared in AndroidManifest.xml.
	 */
	public static final class permission {
		public static final String MAPS_RECEIVE="net.soltedex.gasi.kremsalarm.permission.MAPS_RECEIVE";
	}
}
