package resources;

import android.content.Context;

import org.prirerel.mapyourtown.TownMapApplication;

/**
 * Finds the app's resources by name, through getIdentifier on the application context.
 * Every lookup throws ResourceNotFoundException when the name is not there.
 */
public final class ResourceHelper {

	public static class ResourceNotFoundException extends Exception {
		public ResourceNotFoundException(String message) {
			super(message);
		}
	}

	private ResourceHelper() {
	}

	private static int find(String name, String type) throws ResourceNotFoundException {
		Context context = TownMapApplication.getAppContext();
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		if (id == 0)
			throw new ResourceNotFoundException(type + "/" + name);
		return id;
	}

	public static int getStringId(String name) throws ResourceNotFoundException { return find(name, "string"); }
	public static int stringId(String name) throws ResourceNotFoundException { return getStringId(name); }
	public static int string(String name) throws ResourceNotFoundException { return getStringId(name); }
	public static int getString(String name) throws ResourceNotFoundException { return getStringId(name); }

	public static int getId(String name) throws ResourceNotFoundException { return find(name, "id"); }
	public static int getViewId(String name) throws ResourceNotFoundException { return getId(name); }
	public static int id(String name) throws ResourceNotFoundException { return getId(name); }
	public static int viewId(String name) throws ResourceNotFoundException { return getId(name); }

	public static int getLayoutId(String name) throws ResourceNotFoundException { return find(name, "layout"); }
	public static int getLayout(String name) throws ResourceNotFoundException { return getLayoutId(name); }
	public static int layout(String name) throws ResourceNotFoundException { return getLayoutId(name); }
	public static int layoutId(String name) throws ResourceNotFoundException { return getLayoutId(name); }

	public static int getDrawableId(String name) throws ResourceNotFoundException { return find(name, "drawable"); }
	public static int drawableId(String name) throws ResourceNotFoundException { return getDrawableId(name); }
	public static int drawable(String name) throws ResourceNotFoundException { return getDrawableId(name); }
	public static int getDrawable(String name) throws ResourceNotFoundException { return getDrawableId(name); }
	public static int getIconId(String name) throws ResourceNotFoundException { return getDrawableId(name); }

	public static int getColorId(String name) throws ResourceNotFoundException { return find(name, "color"); }
	public static int colorId(String name) throws ResourceNotFoundException { return getColorId(name); }
	public static int color(String name) throws ResourceNotFoundException { return getColorId(name); }
	public static int getColor(String name) throws ResourceNotFoundException { return getColorId(name); }

	public static int getAttrId(String name) throws ResourceNotFoundException { return find(name, "attr"); }
	public static int attrId(String name) throws ResourceNotFoundException { return getAttrId(name); }
	public static int getStyle(String name) throws ResourceNotFoundException { return getAttrId(name); }

	public static int getArrayId(String name) throws ResourceNotFoundException { return find(name, "array"); }
	public static int getArray(String name) throws ResourceNotFoundException { return getArrayId(name); }

	public static int getMipmapId(String name) throws ResourceNotFoundException { return find(name, "mipmap"); }
	public static int getMipmap(String name) throws ResourceNotFoundException { return getMipmapId(name); }

	public static int getAnim(String name) throws ResourceNotFoundException { return find(name, "anim"); }

	public static int menu(String name) throws ResourceNotFoundException { return find(name, "menu"); }

	public static int xmlId(String name) throws ResourceNotFoundException { return find(name, "xml"); }

	public static int getResourceId(String name) throws ResourceNotFoundException { return find(name, "font"); }

	/** Styleables are not in the resource table: they are read from the generated R$styleable. */
	public static int[] styleable(String name) throws ResourceNotFoundException {
		try {
			Context context = TownMapApplication.getAppContext();
			Class<?> styleables = Class.forName(context.getPackageName() + ".R$styleable");
			return (int[]) styleables.getField(name).get(null);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new ResourceNotFoundException("styleable/" + name);
		}
	}
	public static int[] getStyleable(String name) throws ResourceNotFoundException { return styleable(name); }
}
