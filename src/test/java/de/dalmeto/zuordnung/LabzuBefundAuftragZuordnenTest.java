/*
 * Runs the assignment of Befunde to Aufträge against the in-memory SpeicherZuordnung and checks
 * which Auftrag each Befund ends up with and which phrases land in its log. Each test builds
 * Befunde with the fixed report date 2026-11-20 and an import whose day window is 14, runs one
 * zuordnen call, then inspects the Befunde. Anonymous subclasses of SpeicherZuordnung record the
 * dates asked for, throw on lookups that must not happen, or simulate database errors.
 */
package de.dalmeto.zuordnung;

import static de.dalmeto.zuordnung.LabzuBeispiel.auftrag;
import static de.dalmeto.zuordnung.LabzuBeispiel.befund;
import static de.dalmeto.zuordnung.LabzuBeispiel.importObjekt;
import static de.dalmeto.zuordnung.LabzuBeispiel.patient;
import static de.dalmeto.zuordnung.LabzuBeispiel.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalmeto.model.befund.modell.LabimBefundObjekt;
import de.dalmeto.model.befund.modell.LabimPatientObjekt;
import de.dalmeto.model.importObjekte.LabLaborauftragObjekt;
import de.dalmeto.zuordnung.LabzuBeispiel.SpeicherZuordnung;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class LabzuBefundAuftragZuordnenTest {
	/**
	 * JUnit creates a fresh test instance per method by default, so these maps and patients,
	 * including the database number set on anna in one test, do not carry into other tests.
	 */
	private final SpeicherZuordnung speicher = new SpeicherZuordnung();
	private final LabimPatientObjekt anna = patient("P1", "Anna", "Muster", tag(1980, 3, 15));
	private final LabimPatientObjekt bernd = patient("P2", "Bernd", "Beispiel", tag(1975, 7, 1));

	/**
	 * Wraps the Befunde in an import carrying the 14-day setting and runs a single assignment over
	 * all of them.
	 */
	private static void zuordnen(LabzuInterface zuordnung, LabimBefundObjekt... befunde) {
		new LabzuBefundAuftragZuordnen(importObjekt(befunde)).zuordnen(zuordnung);
	}

	@Test
	void anforderungsIdentOrdnetAuftragZuAbBerichtsdatumWenigerEinstellung() {
		// Collects every date passed to the first lookup, so the test can check where the window
		// starts.
		final List<Date> gefragt = new ArrayList<>();
		final SpeicherZuordnung fragend = new SpeicherZuordnung() {
			@Override
			public LabLaborauftragObjekt findLastLaborauftraegeForAnforderungsIdent(String anforderungsIdent, Date datum) throws Exception {
				gefragt.add(datum);
				return super.findLastLaborauftraegeForAnforderungsIdent(anforderungsIdent, datum);
			}
		};
		final LabLaborauftragObjekt auftrag = auftrag(anna, tag(2026, 11, 10));
		fragend.auftraege.put("ANF-1", List.of(auftrag));
		final LabimBefundObjekt befund = befund("ANF-1", null, anna);
		zuordnen(fragend, befund);
		assertSame(auftrag, befund.getZugeordneterAuftrag());
		// Worked case: report date 2026-11-20 minus the 14-day setting gives 2026-11-06 as the
		// only date asked; the Auftrag of 2026-11-10 is not before it, so it is returned.
		assertEquals(List.of(tag(2026, 11, 6)), gefragt);
	}

	@Test
	void anderenPatientenUebernimmtDieSucheUeberAlteBefundeMitErstemPassendenAuftrag() {
		// The first lookup finds only anna's Auftrag, which the test expects to be rejected for a
		// Befund of bernd, so the search over older Befunde decides.
		speicher.auftraege.put("ANF-1", List.of(auftrag(anna, tag(2026, 11, 10))));
		final LabLaborauftragObjekt auftragBernd = auftrag(bernd, tag(2026, 11, 8));
		speicher.auftraegeAlterBefunde.put("ANF-1", List.of(auftrag(anna, tag(2026, 11, 7)), auftragBernd, auftrag(bernd, tag(2026, 11, 9))));
		final LabimBefundObjekt befund = befund("ANF-1", null, bernd);
		zuordnen(speicher, befund);
		// Of the three older Aufträge, the first one whose patient is bernd wins (the 8th), not
		// the later one of the 9th and not anna's.
		assertSame(auftragBernd, befund.getZugeordneterAuftrag());
	}

	@Test
	void auftragsnummerLaborOrdnetZuWennAnforderungsIdentNichtsFindet() {
		final LabLaborauftragObjekt auftrag = auftrag(bernd, tag(2026, 11, 12));
		// LAB-77 is stored under the Auftrag map, and the only working lookup that reads this map
		// is findLastLaborauftraegeForAnforderungsIdent, so the Labornummer must be looked up
		// through it.
		speicher.auftraege.put("LAB-77", List.of(auftrag));
		final LabimBefundObjekt befund = befund("ANF-2", "LAB-77", bernd);
		// A null AnforderungsIdent must still lead to the Labornummer lookup and the same Auftrag.
		final LabimBefundObjekt ohneAnforderungsIdent = befund(null, "LAB-77", bernd);
		zuordnen(speicher, befund, ohneAnforderungsIdent);
		assertSame(auftrag, befund.getZugeordneterAuftrag());
		assertTrue(befund.getZuordnungsLog().contains("Auftrag über interne Labornummer gefunden"));
		assertSame(auftrag, ohneAnforderungsIdent.getZugeordneterAuftrag());
	}

	@Test
	void alteBefundeMitZuvielenOderKeinenAuftraegenOrdnenNichtsZu() {
		// Eleven entries are expected to exceed the limit; ANF-2 is absent from both maps, which
		// gives the empty case.
		speicher.auftraegeAlterBefunde.put("ANF-1", Collections.nCopies(11, auftrag(anna, tag(2026, 11, 10))));
		final LabimBefundObjekt zuviele = befund("ANF-1", null, anna);
		final LabimBefundObjekt keine = befund("ANF-2", null, anna);
		zuordnen(speicher, zuviele, keine);
		assertNull(zuviele.getZugeordneterAuftrag());
		assertTrue(zuviele.getZuordnungsLog().contains("zuviele Aufträge gefunden"));
		assertNull(keine.getZugeordneterAuftrag());
		assertTrue(keine.getZuordnungsLog().contains("keine Aufträge gefunden"));
	}

	@Test
	void patientWirdUeberIdentGefundenOderOhneVollstaendigeStammdatenNichtGesucht() {
		// Fails the test if any Befund triggers a search by Stammdaten.
		final SpeicherZuordnung ohneStammdatenSuche = new SpeicherZuordnung() {
			@Override
			public List<LabimPatientObjekt> findPatientenFuerStammdaten(String vorname, String name, Date geburtsdatum, int limit) {
				throw new AssertionError("keine Suche über Stammdaten erwartet");
			}
		};
		anna.setPatientenNummerinDatenbank("101");
		ohneStammdatenSuche.patienten.put("P1", anna);
		// Without a birth date no Stammdaten search is possible, so the patient must be resolved
		// through Patientennummer P1 and take over database number 101.
		final LabimBefundObjekt ueberIdent = befund(null, null, patient("P1", "Anna", "Muster", null));
		final LabimPatientObjekt unvollstaendig = patient(null, null, "Muster", tag(1980, 3, 15));
		// The Vorname is missing, so hasStammdaten returns an empty string and no search may run.
		unvollstaendig.setPatientenNummerinDatenbank("");
		final LabimBefundObjekt ohneStammdaten = befund(null, null, unvollstaendig);
		zuordnen(ohneStammdatenSuche, ueberIdent, ohneStammdaten);
		assertEquals("101", ueberIdent.getPatient().getPatientenNummerinDatenbank());
		// Finding the patient alone is not a successful assignment; the log must end with that
		// message.
		assertTrue(ueberIdent.getZuordnungsLog().endsWith("Zuordnung über Patient nicht erfolgreich."));
		assertTrue(ohneStammdaten.getZuordnungsLog().contains("unvollständige Stammdaten"));
	}

	@Test
	void fehlerDerErstenSucheWirdProtokolliertUndFehlerAlterBefundeBrichtAb() {
		final LabimBefundObjekt befund = befund("ANF-1", null, anna);
		// A failing first lookup is only logged; the search over older Befunde still runs and
		// finds nothing.
		zuordnen(new SpeicherZuordnung() {
			@Override
			public LabLaborauftragObjekt findLastLaborauftraegeForAnforderungsIdent(String anforderungsIdent, Date datum) throws Exception {
				throw new Exception("Datenbank weg");
			}
		}, befund);
		assertTrue(befund.getZuordnungsLog().contains("Fehler: Datenbank weg"));
		assertTrue(befund.getZuordnungsLog().contains("keine Aufträge gefunden"));

		// A failing older-Befunde lookup, unlike the first one, must escape zuordnen as a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> zuordnen(new SpeicherZuordnung() {
			@Override
			public List<LabLaborauftragObjekt> findLaborauftraegeForAnforderungsIdentInOldBefunden(String anforderungsIdent, Date datum, int limit) throws Exception {
				throw new Exception("Datenbank weg");
			}
		}, befund("ANF-1", null, anna)));
	}

	@Test
	void patientenregeln() {
		// Leading and trailing spaces and a different case give a match when not exakt and a
		// mismatch when exakt.
		final LabimPatientObjekt annaAnders = patient(null, " anna", "MUSTER ", tag(1980, 3, 15));
		assertTrue(anna.patientIsSimilar(annaAnders, false));
		assertFalse(anna.patientIsSimilar(annaAnders, true));
		// zuordnungStr reflects the last, exakt call: the names are unequal but the birth dates
		// are equal.
		assertTrue(anna.getZuordnungStr().contains("Geburtsdatum gleich"));
		// A birth date one day apart, or a missing Name, is enough for a mismatch.
		assertFalse(anna.patientIsSimilar(patient(null, "Anna", "Muster", tag(1980, 3, 16)), false));
		assertFalse(anna.patientIsSimilar(patient(null, "Anna", null, tag(1980, 3, 15)), false));
		assertEquals("", patient(null, "Anna", "Muster", null).hasStammdaten());
		assertFalse(anna.hasStammdaten().isEmpty());
	}
}
