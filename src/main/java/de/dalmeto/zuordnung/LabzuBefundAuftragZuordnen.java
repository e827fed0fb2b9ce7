/*
 * Assigns each imported lab Befund to a Laborauftrag by trying lookup strategies in a fixed order
 * through a LabzuInterface supplied per call. zuordnen walks the Befunde of the import object
 * given at construction. For each Befund it tries the AnforderungsIdent, then the lab's own order
 * number, then orders already linked to older Befunde with the same AnforderungsIdent, and stops
 * at the first strategy that reports success. A candidate order is accepted only if its patient
 * passes patientEqualInAuftragAndBefund, and each order search gets as its date the report date
 * minus a configured number of days. Each step writes its outcome into the Befund's assignment
 * log.
 */
package de.dalmeto.zuordnung;

import de.dalmeto.model.befund.modell.LabimBefundObjekt;
import de.dalmeto.model.befund.modell.LabimPatientObjekt;
import de.dalmeto.model.einstellung.enums.LabEinstellungenEnum;
import de.dalmeto.model.importObjekte.LabLaborauftragObjekt;
import de.dalmeto.model.importObjekte.LabimLabordatenImportObjekt;

import java.lang.invoke.MethodHandles;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabzuBefundAuftragZuordnen {
	private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Source of the Befunde to assign and of the day-limit setting read by
	 * dateMinusMaxDaysOfZuordnung.
	 */
	private final LabimLabordatenImportObjekt labordatenImportObjekt;

	public LabzuBefundAuftragZuordnen(final LabimLabordatenImportObjekt labordatenImportObjekt) {
		this.labordatenImportObjekt = labordatenImportObjekt;
	}

	/**
	 * Returns true no matter how many Befunde got an order; the results live only in each Befund's
	 * assigned order and log. An exception from the old-Befund lookup is rethrown and ends the
	 * loop for all remaining Befunde.
	 */
	public Boolean zuordnen(LabzuInterface zuordnung) {

		for (final LabimBefundObjekt befundObjekt : labordatenImportObjekt.getImportierteBefunde()) {
			// The || short-circuits, so a later strategy runs only when all earlier ones returned
			// false; a strategy that assigns an order returns true, and the loop then moves on to
			// the next Befund.
			if (
					findAuftragWithAnforderungsIdent(zuordnung, befundObjekt) ||
							findAuftragWithInternerLabornummer(zuordnung, befundObjekt) ||
							findAuftragWithOldBefundWithSameAnforderungsIdent(zuordnung, befundObjekt)
			) {
				continue;
			}

			// Reached only after all three strategies returned false, so this message reflects
			// whatever order the Befund already carried when the strategies started.
			if (befundObjekt.getZugeordneterAuftrag() != null) {
				LOG.debug("Zuordnung über Anfordeurngsident erfolgreich");
				befundObjekt.addZuordnungsLog("Zuordnung über AnfordeurngsIdent erfolgreich ");
			} else {
				LOG.debug("Zuordnung über AnforderungsIdent nicht erfolgreich");
				befundObjekt.addZuordnungsLog("Zuordnung über AnforderungsIdent nicht erfolgreich.");
			}

			// Fallback search by patient data; the following log is skipped only when this reports
			// true.
			if (findAuftragWithPatient(zuordnung, befundObjekt)) {
				continue;
			}
			if (befundObjekt.getZugeordneterAuftrag() != null) {
				LOG.debug("Zuordnung über Patient erfolgreich");
				befundObjekt.addZuordnungsLog("Zuordnung über Patient erfolgreich ");
			} else {
				LOG.debug("Zuordnung über Patient nicht erfolgreich");
				befundObjekt.addZuordnungsLog("Zuordnung über Patient nicht erfolgreich.");
			}
		}
		//TODO: noch andere Zuordnungen

		LOG.debug("zuordnen noch in Datenbank zuordnen");

		LOG.debug("zuordnen fertig");
		return true;
	}

	/**
	 * Looks up the latest order for the Befund's AnforderungsIdent within the date window and
	 * assigns it only when the patients match. A lookup exception is logged and treated like no
	 * result, so zuordnen still runs the next strategy.
	 */
	private boolean findAuftragWithAnforderungsIdent(LabzuInterface zuordnung, final LabimBefundObjekt befundObjekt) {
		// Zuordnung über Anforderungsident
		if (befundObjekt != null) {
			// A null or blank ident returns false so zuordnen falls through to the lab number
			// search.
			if (befundObjekt.getAnforderungsident() == null || befundObjekt.getAnforderungsident().isBlank()) {
				befundObjekt.addZuordnungsLog("keine AnforderungsIdent im Befund;");
				return false;
			}

			befundObjekt.addZuordnungsLog(" ;für AnfordeurngsIdent " + befundObjekt.getAnforderungsident() + " wird Auftrag gesucht.");
			LabLaborauftragObjekt laborauftragObjekt = null;

			befundObjekt.addZuordnungsLog("Zuordnung über AnforderungsIdent: ");

			try {
				laborauftragObjekt = zuordnung.findLastLaborauftraegeForAnforderungsIdent(befundObjekt.getAnforderungsident(), dateMinusMaxDaysOfZuordnung(befundObjekt.getBerichtsDatum()));
			} catch (final Exception e) {
				befundObjekt.addZuordnungsLog("Fehler: " + e.getLocalizedMessage());
			}
			if (laborauftragObjekt == null) {
				befundObjekt.addZuordnungsLog(" keinen Auftrag mit AnforderungsIdent gefunden");
				return false;
			}
			befundObjekt.addZuordnungsLog(" Auftrag gefunden für AnfordeurngsIdent.");
			// den richtigen Fall für den Patient suchen

			if (patientEqualInAuftragAndBefund(laborauftragObjekt, befundObjekt) == false) {
				befundObjekt.addZuordnungsLog("Für AnforderungsIdent " + befundObjekt.getAnforderungsident() + " ein Auftrag mit AnfordeurngsIdent gefunden");
				return false;
			}
			befundObjekt.addZuordnungsLog("Auftrag über interne AnforderungsIdent gefunden");
			befundObjekt.setZugeordneterAuftrag(laborauftragObjekt);
		}
		return true;
	}

	/**
	 * Retries the AnforderungsIdent lookup using the lab's own order number, for labs that send
	 * the ident in that field. A failed lookup leaves the candidate null, which the patient check
	 * rejects, so the method returns false.
	 */
	private boolean findAuftragWithInternerLabornummer(LabzuInterface zuordnung, final LabimBefundObjekt befundObjekt) {
		LabLaborauftragObjekt auftragForAnforderungsIdent;
		if (befundObjekt.getAuftragsnummerLabor() != null && befundObjekt.getAuftragsnummerLabor().isBlank() == false) {
			auftragForAnforderungsIdent = null;
			try {
				LOG.debug("Für die Labore die die AnforderungsIdent als interne Labornummer übertragen, versuchen wir das auch ");
				auftragForAnforderungsIdent = zuordnung.findLastLaborauftraegeForAnforderungsIdent(befundObjekt.getAuftragsnummerLabor(), dateMinusMaxDaysOfZuordnung(befundObjekt.getBerichtsDatum()));
			} catch (final Exception e) {
				befundObjekt.addZuordnungsLog("Fehler: " + e.getLocalizedMessage());
			}
			if (patientEqualInAuftragAndBefund(auftragForAnforderungsIdent, befundObjekt) == false) {
				return false;
			}
			befundObjekt.addZuordnungsLog("Auftrag über interne Labornummer gefunden");
			befundObjekt.setZugeordneterAuftrag(auftragForAnforderungsIdent);
			return auftragForAnforderungsIdent != null;
		} else {
			befundObjekt.addZuordnungsLog("keine Labornummer im Befund (Suche über interne Labornummer);");
			return false;
		}
	}

	/**
	 * Asks for at most 10 orders already linked to older Befunde with the same AnforderungsIdent
	 * and assigns the first one, in list order, whose patient matches. Unlike the other
	 * strategies, a lookup exception is logged and rethrown as a RuntimeException, so it escapes
	 * zuordnen.
	 */
	private boolean findAuftragWithOldBefundWithSameAnforderungsIdent(LabzuInterface zuordnung, final LabimBefundObjekt befundObjekt) {
		if (befundObjekt.getAnforderungsident() != null && befundObjekt.getAnforderungsident().isBlank() == false) {
			try {

				final List<LabLaborauftragObjekt> laborauftraegeForAnforderungsIdentInOldBefunden = zuordnung.findLaborauftraegeForAnforderungsIdentInOldBefunden(befundObjekt.getAnforderungsident(), dateMinusMaxDaysOfZuordnung(befundObjekt.getBerichtsDatum()), 10);
				// A null list is read as too many matches, meaning the ident is not unique enough
				// to assign by.
				if (laborauftraegeForAnforderungsIdentInOldBefunden == null) {
					befundObjekt.addZuordnungsLog(" Auftrag über zugeordnete Befunde mit gleicher AnforderungsIdent finden, wurden zuviele Aufträge gefunden. Daher keine eindeutige AnforderungsIdent ");
					return false;
				}
				LOG.debug("Es wurden {} Aufträge gefunden die bereits Befunde mit der AnforderungsIdent {} haben",
						laborauftraegeForAnforderungsIdentInOldBefunden.size(), befundObjekt.getAnforderungsident());
				if (laborauftraegeForAnforderungsIdentInOldBefunden.isEmpty()) {
					befundObjekt.addZuordnungsLog(" Auftrag über zugeordnete Befunde mit gleicher AnforderungsIdent finden, keine Aufträge gefunden ");
					return false;
				}
				for (final LabLaborauftragObjekt auftrag : laborauftraegeForAnforderungsIdentInOldBefunden) {
					if (patientEqualInAuftragAndBefund(auftrag, befundObjekt)) {
						befundObjekt.setZugeordneterAuftrag(auftrag);
						return true;
					}
				}
				return false;

			} catch (final Exception e) {
				befundObjekt.addZuordnungsLog("Fehler bei findAuftragWithOldBefundWithSameAnforderungsIdent " + e.getLocalizedMessage());
				throw new RuntimeException(e);
			}
		} else {
			LOG.info("Keine AnforderunsIdent , daher wird auch nicht versucht alte Aufträge zu finden die schon diese AnforderungsIdent in einem andern Befund haben");
			befundObjekt.addZuordnungsLog("Keine AnforderunsIdent , daher wird auch nicht versucht alte Aufträge zu finden die schon diese AnforderungsIdent in einem andern Befund haben");
			return false;
		}
	}

	/**
	 * Tries to identify the Befund's patient in the database, first by the patient number from the
	 * interface and then by Stammdaten (first name, name, birth date).
	 */
	private boolean findAuftragWithPatient(LabzuInterface zuordnung, final LabimBefundObjekt befundObjekt) {

		// Passed as the search limit and reused as the uniqueness bound: more than one hit counts
		// as not unique.
		final int limit = 1;
		// TODO: Patient behandeln
		// naechster Schritt ist über den Patient den richtigen Eintrag in der Datenbank finden
		if (befundObjekt.getPatient() != null) {
			final LabimPatientObjekt labimPatientObjekt = befundObjekt.getPatient();
			// Patient mit Ident aus Schnittstelle
			if (labimPatientObjekt.getPatientenNummer() != null && labimPatientObjekt.getPatientenNummer().isBlank() == false) {
				LabimPatientObjekt patientForDBIdent = zuordnung.findPatientForDBIdent(labimPatientObjekt.getPatientenNummer());
				if (patientForDBIdent != null) {
					// Copies the database number from the found patient onto the Befund's patient,
					// which decides whether the Stammdaten search below runs.
					labimPatientObjekt.setPatientenNummerinDatenbank(patientForDBIdent.getPatientenNummerinDatenbank());
					LOG.debug("Patient in DB über Ident gefunden ");
					befundObjekt.addZuordnungsLog("\n ");
				}
			}
			// The Stammdaten search runs only when the database number is present but blank; a
			// null number skips it.
			if (labimPatientObjekt.getPatientenNummerinDatenbank() != null && labimPatientObjekt.getPatientenNummerinDatenbank().isBlank()) {
				String hasStammdaten = labimPatientObjekt.hasStammdaten();
				if (hasStammdaten.isEmpty()) {
					befundObjekt.addZuordnungsLog(" im BEfund wurden unvollständige Stammdaten übermittelt, daher wird keine Zuordnung üebr die Stammdaten erfolgen (" + hasStammdaten + ")");
					return false;
				} else {
					final List<LabimPatientObjekt> patientenFuerStammdaten = zuordnung.findPatientenFuerStammdaten(labimPatientObjekt.getVorname(), labimPatientObjekt.getName(), labimPatientObjekt.getGeburtsdatum(), limit);

					if (patientenFuerStammdaten == null || patientenFuerStammdaten.isEmpty()) {
						befundObjekt.addZuordnungsLog(" Es wurde kein Patient mit den Stammdaten " + labimPatientObjekt.stammdaten() + " gefunden");

						return false;
					} else if (patientenFuerStammdaten.size() > limit) {
						befundObjekt.addZuordnungsLog(" Es wurde kein eindeutiger Patient mit den Stammdaten " + labimPatientObjekt.stammdaten() + " gefunden");
						return false;
					} else {
						final LabimPatientObjekt objekt = patientenFuerStammdaten.get(0);
					}
				}
			}
			LOG.error("noch Laboraufträge suchen");
			// Zuordnung über Stammdaten ( wenn IdentfiktationMöglich )
		}
		return false;
	}

	/**
	 * Computes the date handed to each order lookup: the given date, or now when it is null, minus
	 * the configured maximum days. For example, day 40 of a year with a setting of 30 gives day
	 * 10. The setting must be present, since a null Integer cannot be unboxed for minusDays.
	 */
	private Date dateMinusMaxDaysOfZuordnung(Date date) {
		if (date == null) {
			date = new Date();
		}
		final Integer maxDaysZuordnung = labordatenImportObjekt.einstellungIntegerFor(LabEinstellungenEnum.LAB_EINSTELLUNGEN_ENUM_ldtMaximumDaysFuerBefundZuordnung);
		final DateTime dateTime = new DateTime(date);
		return dateTime.minusDays(maxDaysZuordnung).toDate();
	}

	/**
	 * Accepts an order only when the order and both sides' patients are present and
	 * patientIsSimilar, called with false, reports a match. The comparison's text from
	 * getZuordnungStr is logged before returning.
	 */
	private boolean patientEqualInAuftragAndBefund(final LabLaborauftragObjekt laborauftragObjekt, final LabimBefundObjekt befundObjekt) {

		if (laborauftragObjekt == null) {
			befundObjekt.addZuordnungsLog(" PatSimilar : kein Auftrag ");
			return false;
		}
		if (laborauftragObjekt.getPatient() == null) {
			befundObjekt.addZuordnungsLog(" PatSimilar : kein Auftrag Mit Patient ");
			return false;
		}
		if (befundObjekt == null) {
			befundObjekt.addZuordnungsLog(" PatSimilar : kein Befund ");
			return false;
		}
		if (befundObjekt == null) {
			befundObjekt.addZuordnungsLog(" PatSimilar : kein Befund ");
			return false;
		}
		if (befundObjekt.getPatient() == null) {
			befundObjekt.addZuordnungsLog(" PatSimilar : kein Befund.Patient ");
			return false;
		}

		// The Boolean is unboxed on return, so patientIsSimilar must not return null.
		final Boolean patientIsSimilar = befundObjekt.getPatient().patientIsSimilar(laborauftragObjekt.getPatient(), false);

		befundObjekt.addZuordnungsLog(befundObjekt.getPatient().getZuordnungStr());

		return patientIsSimilar;
	}

	private boolean maxDaysZuordnungInAuftragAndBefund(final LabLaborauftragObjekt laborauftragObjekt, final LabimBefundObjekt befundObjekt) {
		labordatenImportObjekt.einstellungIntegerFor(LabEinstellungenEnum.LAB_EINSTELLUNGEN_ENUM_ldtMaximumDaysFuerBefundZuordnung);
		laborauftragObjekt.getErstellDatum();
		befundObjekt.getBestFittingEingangsdatumLabor();
		return true;
	}

}
