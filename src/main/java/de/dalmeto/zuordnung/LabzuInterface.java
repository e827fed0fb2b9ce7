/*
 * Declares the storage lookups the assignment needs: patients by Stammdaten or ident, and
 * Laborauftraege by AnforderungsIdent, by patient or through older Befunde.
 */
package de.dalmeto.zuordnung;

import de.dalmeto.model.befund.modell.LabimPatientObjekt;
import de.dalmeto.model.importObjekte.LabLaborauftragObjekt;

import java.util.Date;
import java.util.List;

public interface LabzuInterface {

  List<LabimPatientObjekt> findPatientenFuerStammdaten(String vorname, String name, Date geburtsdatum, int limit);

  LabimPatientObjekt findPatientForDBIdent(String patientenNummer);

  LabimPatientObjekt existPatientForIdent(Long dbident);

  List<LabLaborauftragObjekt> findLaborauftraegeForAnforderungsIdent(String anforderungsIdent) throws Exception;

  /**
   * The assignment passes the report date minus the configured days and reads a null result as no
   * order found.
   */
  LabLaborauftragObjekt findLastLaborauftraegeForAnforderungsIdent(String anforderungsIdent, Date datum) throws Exception;

  /**
   * The assignment passes a limit of 10 and reads a null list as too many matches and an empty one
   * as none.
   */
  List<LabLaborauftragObjekt> findLaborauftraegeForAnforderungsIdentInOldBefunden(String anforderungsIdent, Date datum, int limit) throws Exception;

  List<LabimPatientObjekt> findPatientForStammdaten(String vorname, String nachname, Date geburtsdatum, String plz, String ort, Integer geschlecht) throws Exception;

  List<LabLaborauftragObjekt> findAllLaborauftraegeForPatientLaterAs(String patid, Date first, Integer maxDaysZuordnung) throws Exception;
}
