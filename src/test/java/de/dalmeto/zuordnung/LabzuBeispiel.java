/*
 * Builds test data and an in-memory LabzuInterface for the assignment, and runs a small
 * demonstration. The static helpers create patients, Aufträge, Befunde with a fixed report date,
 * and an import with a 14-day window; the test class imports them statically. SpeicherZuordnung
 * answers lookups from three maps that callers fill directly before calling zuordnen, and throws
 * for the lookups it does not back. main fills the maps, assigns three Befunde and prints each
 * result with its log.
 */
package de.dalmeto.zuordnung;

import de.dalmeto.model.befund.modell.LabimBefundObjekt;
import de.dalmeto.model.befund.modell.LabimPatientObjekt;
import de.dalmeto.model.einstellung.enums.LabEinstellungenEnum;
import de.dalmeto.model.importObjekte.LabLaborauftragObjekt;
import de.dalmeto.model.importObjekte.LabimLabordatenImportObjekt;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;

/**
 * Example of a caller: an in-memory LabzuInterface, an import of three Befunde, and their
 * assignment. Run with: mvn -B -q test-compile exec:java
 */
public class LabzuBeispiel {

	/**
	 * LabzuInterface over Aufträge per AnforderungsIdent, Aufträge of older Befunde per
	 * AnforderungsIdent and patients per Patientennummer, all held in memory.
	 */
	static class SpeicherZuordnung implements LabzuInterface {
		/**
		 * Aufträge per key for the first lookup; keys may be AnforderungsIdents or Labornummern,
		 * since both are looked up here.
		 */
		final Map<String, List<LabLaborauftragObjekt>> auftraege = new HashMap<>();
		/**
		 * Aufträge of older Befunde per AnforderungsIdent, handed back whole by the older-Befunde
		 * lookup.
		 */
		final Map<String, List<LabLaborauftragObjekt>> auftraegeAlterBefunde = new HashMap<>();
		/**
		 * Patients per Patientennummer; also the pool that is searched by Stammdaten.
		 */
		final Map<String, LabimPatientObjekt> patienten = new HashMap<>();

		@Override
		public LabLaborauftragObjekt findLastLaborauftraegeForAnforderungsIdent(String anforderungsIdent, Date datum) throws Exception {
			// Returns the newest Auftrag created on or after datum, null when none qualifies; e.g.
			// with Aufträge of the 5th and the 10th and datum the 6th, the 10th is returned.
			return auftraege.getOrDefault(anforderungsIdent, List.of()).stream()
					.filter(auftrag -> !auftrag.getErstellDatum().before(datum))
					.max(Comparator.comparing(LabLaborauftragObjekt::getErstellDatum)).orElse(null);
		}

		@Override
		public List<LabLaborauftragObjekt> findLaborauftraegeForAnforderungsIdentInOldBefunden(String anforderungsIdent, Date datum, int limit) throws Exception {
			final List<LabLaborauftragObjekt> gefunden = auftraegeAlterBefunde.getOrDefault(anforderungsIdent, List.of());
			// An unknown key gives an empty list and more entries than limit give null; a list of
			// exactly limit entries is still returned.
			return gefunden.size() > limit ? null : gefunden;
		}

		@Override
		public LabimPatientObjekt findPatientForDBIdent(String patientenNummer) {
			// Null when the Patientennummer is not stored.
			return patienten.get(patientenNummer);
		}

		@Override
		public List<LabimPatientObjekt> findPatientenFuerStammdaten(String vorname, String name, Date geburtsdatum, int limit) {
			// Builds a probe patient from the Stammdaten and returns every stored patient that
			// matches it exactly by Name, Vorname and day of birth; each check overwrites that
			// stored patient's zuordnungStr.
			final LabimPatientObjekt gesucht = patient(null, vorname, name, geburtsdatum);
			return patienten.values().stream().filter(patient -> patient.patientIsSimilar(gesucht, true)).collect(Collectors.toList());
		}

		@Override
		public LabimPatientObjekt existPatientForIdent(Long dbident) {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<LabLaborauftragObjekt> findLaborauftraegeForAnforderungsIdent(String anforderungsIdent) {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<LabimPatientObjekt> findPatientForStammdaten(String vorname, String nachname, Date geburtsdatum, String plz, String ort, Integer geschlecht) {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<LabLaborauftragObjekt> findAllLaborauftraegeForPatientLaterAs(String patid, Date first, Integer maxDaysZuordnung) {
			throw new UnsupportedOperationException();
		}
	}

	static Date tag(int jahr, int monat, int tag) {
		// Joda LocalDate.toDate gives midnight of that day in the default time zone, so dates
		// built here compare by day.
		return new LocalDate(jahr, monat, tag).toDate();
	}

	static LabimPatientObjekt patient(String patientenNummer, String vorname, String name, Date geburtsdatum) {
		final LabimPatientObjekt patient = new LabimPatientObjekt();
		patient.setPatientenNummer(patientenNummer);
		patient.setVorname(vorname);
		patient.setName(name);
		patient.setGeburtsdatum(geburtsdatum);
		return patient;
	}

	static LabLaborauftragObjekt auftrag(LabimPatientObjekt patient, Date erstellDatum) {
		final LabLaborauftragObjekt auftrag = new LabLaborauftragObjekt();
		auftrag.setPatient(patient);
		auftrag.setErstellDatum(erstellDatum);
		return auftrag;
	}

	/**
	 * The report date is fixed at 2026-11-20, so with the 14-day setting the first lookup starts
	 * from 2026-11-06.
	 */
	static LabimBefundObjekt befund(String anforderungsident, String auftragsnummerLabor, LabimPatientObjekt patient) {
		final LabimBefundObjekt befund = new LabimBefundObjekt();
		befund.setAnforderungsident(anforderungsident);
		befund.setAuftragsnummerLabor(auftragsnummerLabor);
		befund.setBerichtsDatum(tag(2026, 11, 20));
		befund.setPatient(patient);
		return befund;
	}

	static LabimLabordatenImportObjekt importObjekt(LabimBefundObjekt... befunde) {
		final LabimLabordatenImportObjekt importObjekt = new LabimLabordatenImportObjekt();
		importObjekt.setImportierteBefunde(List.of(befunde));
		// This is the only setting given, and a map built by Map.of cannot be changed afterwards.
		importObjekt.setEinstellungen(Map.of(LabEinstellungenEnum.LAB_EINSTELLUNGEN_ENUM_ldtMaximumDaysFuerBefundZuordnung, 14));
		return importObjekt;
	}

	public static void main(String[] args) {
		final SpeicherZuordnung speicher = new SpeicherZuordnung();
		final LabimPatientObjekt anna = patient("P1", "Anna", "Muster", tag(1980, 3, 15));
		// Only anna is stored with a database number, so the patient path can resolve
		// Patientennummer P1.
		anna.setPatientenNummerinDatenbank("101");
		final LabimPatientObjekt bernd = patient("P2", "Bernd", "Beispiel", tag(1975, 7, 1));
		speicher.patienten.put("P1", anna);
		speicher.auftraege.put("ANF-1", List.of(auftrag(anna, tag(2026, 11, 10))));
		speicher.auftraege.put("LAB-77", List.of(auftrag(bernd, tag(2026, 11, 12))));

		// The first Befund differs from anna only in case and a trailing space, the second should
		// reach bernd's Auftrag through Labornummer LAB-77, and the third has no AnforderungsIdent
		// and an unknown Labornummer.
		final List<LabimBefundObjekt> befunde = List.of(
				befund("ANF-1", "LAB-1", patient("P1", "anna ", "MUSTER", tag(1980, 3, 15))),
				befund("ANF-2", "LAB-77", patient("P2", "Bernd", "Beispiel", tag(1975, 7, 1))),
				befund(null, "LAB-3", patient("P1", "Anna", "Muster", tag(1980, 3, 15))));
		// toArray turns the list into the varargs array that importObjekt expects.
		new LabzuBefundAuftragZuordnen(importObjekt(befunde.toArray(new LabimBefundObjekt[0]))).zuordnen(speicher);

		for (final LabimBefundObjekt befund : befunde) {
			final LabLaborauftragObjekt auftrag = befund.getZugeordneterAuftrag();
			// Prints the Auftrag's date and patient, or kein Auftrag, followed by the collected
			// log.
			System.out.println("Befund " + befund.getAnforderungsident() + " / " + befund.getAuftragsnummerLabor() + ": "
					+ (auftrag == null ? "kein Auftrag" : "Auftrag vom " + new LocalDate(auftrag.getErstellDatum()) + " für " + auftrag.getPatient().stammdaten()));
			System.out.println("  Zuordnungslog: " + befund.getZuordnungsLog());
		}
	}
}
