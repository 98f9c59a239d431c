/*
 * Loads two asset typefaces, regular and semibold, into one lazily created shared instance. It
 * applies them to text widgets by FontType constant. Each setter does nothing when the widget is
 * null or the type matches no loaded font.
 */
package telcel.net;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class FontHelper {

	/**
	 * Integer constants for getFontFromType; the private constructor keeps the holder from being
	 * instantiated.
	 */
	public static class FontType {
		public final static int REGULAR = 0;
		public final static int SEMI_BOLD = 1;
		
		private FontType() {
			// Prevent instances of constants
		}
	}
	private static FontHelper m_Instance = null;
	private Context m_context = null;
	
	private Typeface m_fontRegular = null;
	private Typeface m_fontSemiBold = null;
	
	
	/**
	 * Both font files must exist under assets. The constructor is public, so direct calls build
	 * extra instances that load the fonts again.
	 */
	public FontHelper(Context context) {
		m_context = context;
		m_fontRegular = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.otf");
		m_fontSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Semibold.otf");
		
	}
	
	/**
	 * Lazy and unsynchronized. The first caller's context builds the shared instance, and later
	 * contexts are ignored.
	 */
	public static void createInstance(Context context) {
		if(m_Instance == null) {
			m_Instance = new FontHelper(context);
		}
	}
	
	public static FontHelper getInstance(Context context) {
		if(m_Instance == null) {
			m_Instance = new FontHelper(context);
		}
		return m_Instance;
	}
	
	public Typeface getFontRegular(Context context) {
		return m_fontRegular;
	}
	
	public Typeface getFontSemiBold(Context context) {
		return m_fontSemiBold;
	}

	/**
	 * Any value other than REGULAR (0) or SEMI_BOLD (1) returns null. For example, 2 gives null,
	 * and the setters then leave the widget unchanged.
	 */
	public Typeface getFontFromType(int fontType) {
		Typeface font = null;
		switch(fontType) {
		case FontType.REGULAR:
			font = m_fontRegular;
			break;
		case FontType.SEMI_BOLD:
			font = m_fontSemiBold;
			break;
		default:
			break;
		}
		return font;
	}
	
	/**
	 * Each widget setter follows this pattern: resolve the type, then apply it only when both
	 * widget and font are non-null.
	 */
	public void setTextviewFont(TextView tv, int fontType) {
		
		Typeface font = getFontFromType(fontType);
		if(tv!=null && font != null) {
			tv.setTypeface(font);
		}
	}
	
	public void setCheckBoxFont(CheckBox cb, int fontType) {
		
		Typeface font = getFontFromType(fontType);
		if(cb!=null && font != null) {
			cb.setTypeface(font);
		}
	}
	
	public void setCompoundButtonFont(CompoundButton cb, int fontType) {
		
		Typeface font = getFontFromType(fontType);
		if(cb!=null && font != null) {
			cb.setTypeface(font);
		}
	}
	
	public void setEditTextFont(EditText et, int fontType) {
		
		Typeface font = getFontFromType(fontType);
		if(et!=null && font != null) {
			et.setTypeface(font);
		}
	}
	
	public void setButtonFont(Button btn, int fontType) {
		
		Typeface font = getFontFromType(fontType);
		if(btn!=null && font != null) {
			btn.setTypeface(font);
		}
	}
	
	
	
}
