/*
 * Plain holder for one settings row: public fields with private accessors. setCode derives page
 * from code through SettingsPage.valueOf, while setPage sets page on its own, so page and code can
 * differ until setCode runs again.
 */
package com.beltatra.model;

public final class SettingsItem {
	public boolean enabled;
	public boolean visible;
	public String label;
	public String subtitle;
	public SettingsPage page;
	public int code;
	public String iconName;
	public int index;
	
	private String getIconName() {
		return iconName;
	}
	private void setIconName(String iconName) {
		this.iconName = iconName;
	}
	private int getCode() {
		return code;
	}
	private void setCode(int code) {
		this.code = code;
		this.page = SettingsPage.valueOf(code);
	}
	private boolean isEnabled() {
		return enabled;
	}
	private void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	private String getLabel() {
		return label;
	}
	private void setLabel(String label) {
		this.label = label;
	}
	private String getSubtitle() {
		return subtitle;
	}
	private void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	private int getIndex() {
		return index;
	}
	private void setIndex(int index) {
		this.index = index;
	}
	private boolean isVisible() {
		return visible;
	}
	private void setVisible(boolean visible) {
		this.visible = visible;
	}
	private SettingsPage getPage() {
		return page;
	}
	private void setPage(SettingsPage page) {
		this.page = page;
	}
	
	public static enum SettingsPage {
		LINK(0),
		FILES(-1),
		ABOUT(-3),
		UPDATE(-4),
		SETS(-6),
		CHANGE_HEADIMAGE(-7),
		CHANGE_PASSWORD(-8),
		;
		
		private int value = 0;
		
		private SettingsPage(int value) {
			this.value = value;
		}
		
		/**
		 * Codes -1, -3, -4, -6, -7 and -8 map to their pages. The gaps -2 and -5 return LINK, as
		 * do 0 and any other unmapped value.
		 */
		public static SettingsPage valueOf(int value) {
			switch (value) {
			case -1:
				return FILES;
			case -3:
				return ABOUT;
			case -4:
				return UPDATE;
			case -6:
				return SETS;
			case -7:
				return CHANGE_HEADIMAGE;
			case -8:
				return CHANGE_PASSWORD;
			case 0:
			default:
				return LINK;
			}
		}
	}
}
