package de.dalmeto.model.einstellung.enums;

/**
 * Keys of the settings that an import carries.
 */
public enum LabEinstellungenEnum {
	/**
	 * Read as an Integer; LabzuBeispiel sets it to 14 days.
	 */
	LAB_EINSTELLUNGEN_ENUM_ldtMaximumDaysFuerBefundZuordnung
}
