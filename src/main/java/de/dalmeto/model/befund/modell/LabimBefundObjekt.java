/*
 * Holds one imported Befund with the keys used to look up its Auftrag, its report date and its
 * patient, and collects the chosen Auftrag plus a running text log of the assignment; the log only
 * grows through addZuordnungsLog.
 */
package de.dalmeto.model.befund.modell;

import de.dalmeto.model.importObjekte.LabLaborauftragObjekt;

import java.util.Date;

/**
 * An imported Befund, the Auftrag assigned to it and the log of that assignment.
 */
public class LabimBefundObjekt {
	private String anforderungsident;
	private String auftragsnummerLabor;
	private Date berichtsDatum;
	private Date bestFittingEingangsdatumLabor;
	private LabimPatientObjekt patient;
	/**
	 * Stays null until an Auftrag is assigned; the tests read null as no assignment.
	 */
	private LabLaborauftragObjekt zugeordneterAuftrag;
	/**
	 * Starts empty rather than null, so the first appended message does not begin with the text
	 * null.
	 */
	private String zuordnungsLog = "";

	public String getAnforderungsident() {
		return anforderungsident;
	}

	public void setAnforderungsident(String anforderungsident) {
		this.anforderungsident = anforderungsident;
	}

	public String getAuftragsnummerLabor() {
		return auftragsnummerLabor;
	}

	public void setAuftragsnummerLabor(String auftragsnummerLabor) {
		this.auftragsnummerLabor = auftragsnummerLabor;
	}

	public Date getBerichtsDatum() {
		return berichtsDatum;
	}

	public void setBerichtsDatum(Date berichtsDatum) {
		this.berichtsDatum = berichtsDatum;
	}

	public Date getBestFittingEingangsdatumLabor() {
		return bestFittingEingangsdatumLabor;
	}

	public void setBestFittingEingangsdatumLabor(Date bestFittingEingangsdatumLabor) {
		this.bestFittingEingangsdatumLabor = bestFittingEingangsdatumLabor;
	}

	public LabimPatientObjekt getPatient() {
		return patient;
	}

	public void setPatient(LabimPatientObjekt patient) {
		this.patient = patient;
	}

	public LabLaborauftragObjekt getZugeordneterAuftrag() {
		return zugeordneterAuftrag;
	}

	public void setZugeordneterAuftrag(LabLaborauftragObjekt zugeordneterAuftrag) {
		this.zugeordneterAuftrag = zugeordneterAuftrag;
	}

	public String getZuordnungsLog() {
		return zuordnungsLog;
	}

	/**
	 * Appends the text as it is given; the messages carry their own spaces and separators.
	 */
	public void addZuordnungsLog(String text) {
		// Plain string concatenation: a null text adds the characters null, and each call copies
		// the whole log.
		zuordnungsLog += text;
	}
}
