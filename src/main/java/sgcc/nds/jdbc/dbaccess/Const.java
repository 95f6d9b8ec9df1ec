package sgcc.nds.jdbc.dbaccess;

import java.util.ResourceBundle;

/**
 * Shared constants of the driver. res holds every text of the driver's own errors and warnings
 * (resource sgcc/nds/jdbc/dbaccess/Messages.properties), read by DBError too.
 */
public final class Const
{
	/**
	 * Loaded once, when the class is initialized. If the bundle cannot be found, getBundle throws
	 * and the class fails to load.
	 */
	public static final ResourceBundle res = ResourceBundle.getBundle("sgcc.nds.jdbc.dbaccess.Messages");

	private Const()
	{
	}
}
