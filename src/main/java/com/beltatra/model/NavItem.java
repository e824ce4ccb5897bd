/*
 * Plain holder for one navigation menu entry: public fields paired with private accessors. setCode
 * keeps section in step with code through NavSection.valueOf, while setSection sets section
 * without changing code.
 */
package com.beltatra.model;

public final class NavItem {
	public boolean enabled;
	public String iconName;
	public String subtitle;
	public String label;
	public int code;
	public int index;
	public NavSection section;
	
	private boolean isEnabled() {
		return enabled;
	}
	private void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	private String getIconName() {
		return iconName;
	}
	private void setIconName(String iconName) {
		this.iconName = iconName;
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
	private NavSection getSection() {
		return section;
	}
	private void setSection(NavSection section) {
		this.section = section;
	}
	private String getLabel() {
		return label;
	}
	private void setLabel(String label) {
		this.label = label;
	}
	private int getCode() {
		return code;
	}
	private void setCode(int code) {
		this.code = code;
		this.section = NavSection.valueOf(code);
	}
	
	public static enum NavSection {
		LINK(0),
		FRIENDS(-1),
		TEAMS(-2),
		STRUCTURES(-3),
		SUBSCRIPTIONS(-4),
		;
		
		private int value = 0;
		
		private NavSection(int value) {
			this.value = value;
		}
		
		/**
		 * Overloads the enum's valueOf by taking an int. The codes -1 to -4 map to their sections;
		 * 0 and any other value, such as 5 or -9, give LINK.
		 */
		public static NavSection valueOf(int value) {
			switch (value) {	
			case -1:
				return FRIENDS;
			case -2:
				return TEAMS;
			case -3:
				return STRUCTURES;
			case -4:
				return SUBSCRIPTIONS;
			case 0:
			default:
				return LINK;
			}
		}
	}
}
