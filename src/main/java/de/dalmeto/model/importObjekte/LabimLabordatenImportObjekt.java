package de.dalmeto.model.importObjekte;

import de.dalmeto.model.befund.modell.LabimBefundObjekt;
import de.dalmeto.model.einstellung.enums.LabEinstellungenEnum;

import java.util.List;
import java.util.Map;

/**
 * One import of lab data: its Befunde and the settings that the caller gave for it.
 */
public class LabimLabordatenImportObjekt {
	private List<LabimBefundObjekt> importierteBefunde;
	/**
	 * Starts as an empty map, so a lookup before setEinstellungen yields null instead of failing.
	 */
	private Map<LabEinstellungenEnum, Integer> einstellungen = Map.of();

	public List<LabimBefundObjekt> getImportierteBefunde() {
		return importierteBefunde;
	}

	public void setImportierteBefunde(List<LabimBefundObjekt> importierteBefunde) {
		this.importierteBefunde = importierteBefunde;
	}

	/**
	 * The Integer setting given for that key, null when none was given.
	 */
	public Integer einstellungIntegerFor(LabEinstellungenEnum einstellung) {
		// Unboxing the result into an int throws when the key was not given.
		return einstellungen.get(einstellung);
	}

	public void setEinstellungen(Map<LabEinstellungenEnum, Integer> einstellungen) {
		this.einstellungen = einstellungen;
	}
}
