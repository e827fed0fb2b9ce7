/*
 * Pairs an Auftrag with its patient and creation date, the two values that the in-memory lookups
 * and the patient checks of the Befund assignment read.
 */
package de.dalmeto.model.importObjekte;

import de.dalmeto.model.befund.modell.LabimPatientObjekt;

import java.util.Date;

/**
 * A Laborauftrag as stored in the database.
 */
public class LabLaborauftragObjekt {
	private LabimPatientObjekt patient;
	private Date erstellDatum;

	public LabimPatientObjekt getPatient() {
		return patient;
	}

	public void setPatient(LabimPatientObjekt patient) {
		this.patient = patient;
	}

	public Date getErstellDatum() {
		return erstellDatum;
	}

	public void setErstellDatum(Date erstellDatum) {
		this.erstellDatum = erstellDatum;
	}
}
