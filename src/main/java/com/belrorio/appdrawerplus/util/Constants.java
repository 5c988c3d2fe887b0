/*
 * Holds the app-wide constants shared across the other classes: store and help links, the default
 * style, opacity levels, free-tier limits, broadcast action names, shared-preference file and key
 * names, and in-app billing product ids. Every member is a static final primitive or string, so
 * the values are fixed when the class is compiled.
 */
package com.belrorio.appdrawerplus.util;

public class Constants {

	public static final String PLAY_STORE_APP_LINK = "market://details?id=com.belrorio.appdrawerplus";
	public static final String WEB_APP_LINK = "https://play.google.com/store/apps/details?id=com.belrorio.appdrawerplus";
	public static final String DEVELOPER_CONSOLE_LINK = "https://play.google.com/store/apps/dev?id=0000000000000000000";
	public static final String TUTORIALS_PLAYLIST_LINK = "";
	public static final String TROUBLESHOOTING_LINK = "https://support.example/p/troubleshooting-general.html";
	public static final String PRIVACY_LINK = "https://support.example/p/privacy-policy-general.html";
	/**
	 * The same string as the package prefix used in the broadcast actions and the premium SKU
	 * below.
	 */
	public static final String APP_PACKAGE_NAME = "com.belrorio.appdrawerplus";
	public static final String STYLE_DEFAULT = "blue";
	/**
	 * The two values lie in the 0 to 1 range; the disabled value is the lower one.
	 */
	public static final float ALPHA_ENABLED = 1.0F;
	public static final float ALPHA_DISABLED = 0.3F;
	public static final String BACKUP_DATABASE_NAME = "app_drawer_backup";
	
    public static final String ADS_PUBLISHER_IDS = "pub-0000000000000000";

	// Limits for standard users
	public static final int STANDARD_USER_MAX_GROUPS = 6;
	/**
	 * Both limits share the value 6 but are separate constants, so each can change on its own.
	 */
	public static final int STANDARD_USER_MAX_FAVORITES = 6;
	
	public static final String SUPPORT_EMAIL = "support@mail.example";

	// Broadcast actions
	public static final String BROADCAST_ACTION_TEMPLATES_SORTING_CHANGED = "com.belrorio.appdrawerplus.TEMPLATES_SORTING_CHANGED";
	
	/**
	 * Each action string begins with the app's package name, which keeps it apart from other apps'
	 * actions.
	 */
	public static final String BROADCAST_ACTION_GROUPS_SORTING_CHANGED = "com.belrorio.appdrawerplus.GROUPS_SORTING_CHANGED";
	
	public static final String BROADCAST_ACTION_TEMPLATE_TO_MOVE_SELECTED = "com.belrorio.appdrawerplus.TEMPLATE_TO_MOVE_SELECTED";
	
	public static final String BROADCAST_ACTION_GROUP_TO_MOVE_SELECTED = "com.belrorio.appdrawerplus.GROUP_TO_MOVE_SELECTED";
	
	// Shared preference key telling whether the region is EEA or unknown
	public static final String IS_EEA_OR_UNKNOWN_XML_KEY = "is_eea_or_unknown";
	
	// Shared preference file for general application data
	public static final String GENERAL_XML_FILENAME = "preferences";
	
	// Shared preference file for in-app billing data
	public static final String INAPP_XML_FILENAME = "inapp";
	
	// In-App Billing SKUs
	public static final String ITEM_SKU_TEST = "android.test.purchased";
	public static final String ITEM_SKU_PREMIUM = "com.belrorio.appdrawerplus.inapp.premium";
}
