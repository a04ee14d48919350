/*
 * Resolves resource ids by name at run time. Each typed getter passes its name and a type string
 * to find, which asks the application context's Resources.getIdentifier within the app's package.
 * find turns the 0 that getIdentifier returns for an unknown name into a checked
 * ResourceNotFoundException. getStyleable cannot use that table, so it reads a static int[] field
 * of the package's R$styleable class by reflection. Every lookup needs
 * TownMapApplication.getAppContext to return a context.
 */
package resources;

import android.content.Context;

import org.prirerel.mapyourtown.TownMapApplication;

/**
 * Finds the app's resources by name, through getIdentifier on the application context.
 * Every lookup throws ResourceNotFoundException when the name is not there.
 */
public final class ResourceHelper {

	/**
	 * The exception is checked, so every caller must catch it or declare it. Its message is
	 * type/name, for example "layout/drawer_list_item".
	 */
	public static class ResourceNotFoundException extends Exception {
		public ResourceNotFoundException(String message) {
			super(message);
		}
	}

	private ResourceHelper() {
	}

	private static int find(String name, String type) throws ResourceNotFoundException {
		Context context = TownMapApplication.getAppContext();
		// getIdentifier returns 0 when nothing matches, and 0 is never a valid resource id, which
		// is why 0 marks a missing name.
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		if (id == 0)
			throw new ResourceNotFoundException(type + "/" + name);
		return id;
	}

	public static int getStringId(String name) throws ResourceNotFoundException { return find(name, "string"); }

	public static int getId(String name) throws ResourceNotFoundException { return find(name, "id"); }

	public static int getLayoutId(String name) throws ResourceNotFoundException { return find(name, "layout"); }

	public static int getDrawableId(String name) throws ResourceNotFoundException { return find(name, "drawable"); }

	public static int getColorId(String name) throws ResourceNotFoundException { return find(name, "color"); }

	public static int getAttrId(String name) throws ResourceNotFoundException { return find(name, "attr"); }

	public static int getArrayId(String name) throws ResourceNotFoundException { return find(name, "array"); }

	public static int getMipmapId(String name) throws ResourceNotFoundException { return find(name, "mipmap"); }

	public static int getAnimId(String name) throws ResourceNotFoundException { return find(name, "anim"); }

	public static int getMenuId(String name) throws ResourceNotFoundException { return find(name, "menu"); }

	public static int getXmlId(String name) throws ResourceNotFoundException { return find(name, "xml"); }

	public static int getFontId(String name) throws ResourceNotFoundException { return find(name, "font"); }

	/** Styleables are not in the resource table: they are read from the generated R$styleable. */
	public static int[] getStyleable(String name) throws ResourceNotFoundException {
		try {
			Context context = TownMapApplication.getAppContext();
			// The class name is the package name plus R$styleable, so this finds styleables only
			// when the R class lives under the application's package name.
			Class<?> styleables = Class.forName(context.getPackageName() + ".R$styleable");
			return (int[]) styleables.getField(name).get(null);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new ResourceNotFoundException("styleable/" + name);
		}
	}
}
