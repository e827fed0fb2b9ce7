package de.dalmeto.model.befund.modell;

import java.util.Date;

import org.joda.time.LocalDate;

/**
 * A patient as the lab sends it, with its number in the database once it is known, and the rules
 * by which two patients count as the same.
 */
public class LabimPatientObjekt {
	private String patientenNummer;
	private String patientenNummerinDatenbank;
	private String vorname;
	private String name;
	private Date geburtsdatum;
	private String zuordnungStr;

	public String getPatientenNummer() {
		return patientenNummer;
	}

	public void setPatientenNummer(String patientenNummer) {
		this.patientenNummer = patientenNummer;
	}

	public String getPatientenNummerinDatenbank() {
		return patientenNummerinDatenbank;
	}

	public void setPatientenNummerinDatenbank(String patientenNummerinDatenbank) {
		this.patientenNummerinDatenbank = patientenNummerinDatenbank;
	}

	public String getVorname() {
		return vorname;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getGeburtsdatum() {
		return geburtsdatum;
	}

	public void setGeburtsdatum(Date geburtsdatum) {
		this.geburtsdatum = geburtsdatum;
	}

	/**
	 * Why the last patientIsSimilar matched or not.
	 */
	public String getZuordnungStr() {
		return zuordnungStr;
	}

	public String stammdaten() {
		// Missing parts print as "null"; the date shows as dd.MM.yyyy in the default time zone,
		// e.g. "Anna Muster, geb. 15.03.1980".
		return vorname + " " + name + ", geb. " + (geburtsdatum == null ? null : new LocalDate(geburtsdatum).toString("dd.MM.yyyy"));
	}

	/**
	 * "" when Vorname, Name or Geburtsdatum is missing, else the Stammdaten.
	 */
	public String hasStammdaten() {
		if (vorname == null || vorname.isBlank() || name == null || name.isBlank() || geburtsdatum == null) {
			return "";
		}
		return stammdaten();
	}

	/**
	 * True when Name and Vorname agree and both Geburtsdaten fall on the same day; exakt compares
	 * the names as written, else ignoring case and surrounding spaces. A missing value is a
	 * mismatch.
	 */
	public Boolean patientIsSimilar(LabimPatientObjekt other, boolean exakt) {
		// other must not be null. All three checks run even after a mismatch, so zuordnungStr
		// names every field.
		final boolean nameGleich = gleich(name, other.getName(), exakt);
		final boolean vornameGleich = gleich(vorname, other.getVorname(), exakt);
		// Only the calendar day in the default time zone counts, so two times on the same day
		// match.
		final boolean geburtsdatumGleich = geburtsdatum != null && other.getGeburtsdatum() != null
				&& new LocalDate(geburtsdatum).equals(new LocalDate(other.getGeburtsdatum()));
		// Overwritten on every call, so it describes only the latest comparison, exact or not.
		zuordnungStr = " PatSimilar : Name " + (nameGleich ? "gleich" : "ungleich") + ", Vorname " + (vornameGleich ? "gleich" : "ungleich")
				+ ", Geburtsdatum " + (geburtsdatumGleich ? "gleich" : "ungleich") + "; ";
		return nameGleich && vornameGleich && geburtsdatumGleich;
	}

	private static boolean gleich(String eins, String zwei, boolean exakt) {
		// A blank value on either side never matches: a blank eins returns here, and a blank zwei
		// cannot equal a non-blank eins even after strip.
		if (eins == null || zwei == null || eins.isBlank()) {
			return false;
		}
		return exakt ? eins.equals(zwei) : eins.strip().equalsIgnoreCase(zwei.strip());
	}
}
