/*
 * Reads the MIDlet's product settings from application properties at construction. It picks a
 * display mode from MG_Impl and the device profile, parses the product list, and for each product
 * loads buy and category URIs and an icon image. When the setting is off or unknown, or the list
 * is empty, the static disabled flag is set instead. Several arrays and flags are static, so the
 * last instance constructed sets them for all instances.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ProductConfig
{
	private static MIDlet midlet;
	public Image[] images = null;
	public String[] products = null;
	public String[] buyUris = null;
	public String[] catUris = null;

	public int[] iconIds = null;
	public int[] buyTextIds = null;
	public int[] commonTextId = null;
	public int[] catTextIds = null;

	public static boolean[] hasCatUri = null;
	public static boolean[] hasBuyUri = null;

	public static boolean disabled = false;
	public boolean hasProducts = false;

	public static boolean active = true;

	public byte mode = 0;

	public static int productCount = 0;

	private static byte profile = 1;

	private boolean pending = false;
	private boolean dirty = false;
	private int position;
	private int state = 1;
	private final int columns = 2;
	private final int itemHeight = 70;
	private final int rowOneY = 120;
	private final int rowTwoY = 150;
	private final int rowThreeY = 170;

	/**
	 * Profile starts at 1. A MIDP-1.0 profile property lowers it to 0, and on such devices a
	 * successful load of the named class raises it to 2.
	 */
	public ProductConfig(MIDlet midlet2) {
		this.midlet = midlet2;
		String profileStr = this.midlet.getAppProperty("MicroEdition-Profile");
		if ((profileStr != null) && (profileStr.equals("MIDP-1.0"))) {
			profile = 0;
		}
		if (profile == 0)
			try
			{
				Class.forName("com.sprintpcs.util.System");
				profile = 2;
			} catch (Exception e) {
			}
		loadConfig();
	}

	private void loadConfig()
	{
		String tmpImplMode = this.midlet.getAppProperty("MG_Impl");
		if ((tmpImplMode != null) && (!tmpImplMode.equals("off")))
		{
			// The mode mapping is: static gives 1; wapstatic gives 1 on profile 0 and 3 elsewhere;
			// wap gives 2 except on profile 0. On profile 0, wap falls through with any other
			// value to disabled. The off test above is case-sensitive, while these tests are not.
			if ((tmpImplMode.toLowerCase().equals("static")) || ((tmpImplMode.toLowerCase().equals("wapstatic")) && (profile == 0)))
			{
				this.mode = 1;
			} else
				if ((tmpImplMode.toLowerCase().equals("wap")) && (profile != 0)) {
					this.mode = 2;
				}
				else {
					if (tmpImplMode.toLowerCase().equals("wapstatic")) {
						this.mode = 3;
					}else
					{
						disabled = true;
						return;
					}
				}
			this.products = parseProducts(this.midlet.getAppProperty("MG_PRODUCTS"));
			if ((this.products != null) && (this.products.length > 0)) {
				productCount = this.products.length;
				this.hasProducts = true;
				this.images = new Image[this.products.length];
				this.buyUris = new String[this.products.length];
				this.catUris = new String[this.products.length];
				this.hasCatUri = new boolean[this.products.length];
				this.hasBuyUri = new boolean[this.products.length];
				for (int i = 0; i < this.products.length; i++) {
					this.buyUris[i] = this.midlet.getAppProperty("MG_BUYURI_" + this.products[i]);
					this.catUris[i] = this.midlet.getAppProperty("MG_CATURI_" + this.products[i]);
					if (this.buyUris[i] == null)
						this.hasBuyUri[i] = false;
					else {
						this.hasBuyUri[i] = true;
					}
					if (this.catUris[i] == null)
						this.hasCatUri[i] = false;
					else {
						this.hasCatUri[i] = true;
					}
					try
					{
						// Icon names are the lowercased product code, so PRO loads /pro.png; a
						// missing image leaves the slot null.
						this.images[i] = Image.createImage("/" + this.products[i].toLowerCase() + ".png");
					}
					catch (Exception exc)
					{
					}
				}
			} else {
				disabled = true;
				this.hasProducts = false;
			}
		}
		else
			disabled = true;
	}

	private String[] parseProducts(String productsStr)
	{
		if ((productsStr != null) && (!productsStr.equals("")))
		{
			Vector tmpVector = new Vector();
			String[] result = null;
			String productName = null;
			do
			{
				// 44 is the character code of a comma; the list is consumed one comma-separated
				// name at a time until no comma remains.
				if (productsStr.indexOf(44) != -1) {
					productName = productsStr.substring(0, productsStr.indexOf(44));

					// A name is kept when it occurs anywhere in the allowed-list string, so
					// PRO,XYZ,TET yields PRO and TET.
					if ("F08,PRO,TET,LOG".indexOf(productName) != -1) {
						tmpVector.addElement(productName);
					}
					productsStr = productsStr.substring(productsStr.indexOf(44) + 1);
				} else {
					if ("F08,PRO,TET,LOG".indexOf(productsStr) != -1) {
						tmpVector.addElement(productsStr);
					}
					productsStr = null;
				}
			}
			while (productsStr != null);

			result = new String[tmpVector.size()];

			this.iconIds = new int[tmpVector.size()];
			this.buyTextIds = new int[tmpVector.size()];
			this.commonTextId = new int[tmpVector.size()];
			this.catTextIds = new int[tmpVector.size()];

			// The id arrays follow the order of result; names other than F08, PRO and TET keep
			// zero in all four arrays.
			for (int i = 0; i < result.length; i++) {
				result[i] = ((String)tmpVector.elementAt(i));
				if (result[i].equals("F08"))
				{
					this.iconIds[i] = 103;
					this.buyTextIds[i] = 104;
					this.commonTextId[i] = 102;
					this.catTextIds[i] = 105;
				}
				else if (result[i].equals("PRO"))
				{
					this.iconIds[i] = 106;
					this.buyTextIds[i] = 107;
					this.commonTextId[i] = 102;
					this.catTextIds[i] = 108;
				}
				else if (result[i].equals("TET"))
				{
					this.iconIds[i] = 109;
					this.buyTextIds[i] = 110;
					this.commonTextId[i] = 102;
					this.catTextIds[i] = 111;
				}
			}
			return result;
		}
		return null;
	}

	public void reset()
	{
		this.pending = false;
		this.dirty = false;
		this.position = 0;
		// Modes 2 and 3 restart at state 0, and every other mode restarts at 1.
		if ((this.mode == 2) || (this.mode == 3))
			this.state = 0;
		else
			this.state = 1;
	}
}
