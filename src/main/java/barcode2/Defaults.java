package barcode2;

/** Default settings.
 */

final class Defaults
{
	/**
	 *  Default setting for displaying debugging information.
	 */
	static final boolean debug = false;

	/**
	 * Holds only constants.
	 */
	public Defaults() {}
}
