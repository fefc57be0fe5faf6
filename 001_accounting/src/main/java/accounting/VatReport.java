/*
 * Turns invoice lines into a Spanish VAT summary. Each line passed to processLine is normalised
 * (sign, rate and currency) and routed by direction, rectification, operation type, reverse
 * charge, exemption and surcharge into rate-keyed maps. buildReport later folds those maps into
 * total rows for accrued VAT, deductible VAT, the general-regime result and extra information. All
 * the maps are shared state that close clears and, outside free layout, re-seeds with fixed rate
 * rows through initRates. Until close has run, fixed-layout issued lines find no preset rate and
 * fail.
 */
package accounting;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

public class VatReport
  extends ReportBase
{
  /**
   * Serves both as the key of the single surchargeRates row and as the fallback key for surcharge
   * rates that have no preset row.
   */
  private static BigDecimal HALF = new BigDecimal("0.5");
  
  /**
   * The LinkedHashMap fields hold preset rate rows in insertion order and look keys up with
   * BigDecimal.equals, which also compares scale, so 4 and 4.00 are different keys; the TreeMap
   * fields use compareTo, where they match.
   */
  private Map regimenGeneral = new LinkedHashMap();
  
  private Map generalRates = new LinkedHashMap();
  
  private Map intraEuAcquisitions = new TreeMap();
  
  private Map reverseChargeOps = new TreeMap();
  
  private Map baseAdjustments = new TreeMap();
  
  private Map surchargeRegime = new LinkedHashMap();
  
  private Map surchargeRates = new LinkedHashMap();
  
  private Map surchargeAdjustments = new TreeMap();
  
  private Map deductibleDomestic = new TreeMap();
  
  private Map deductibleDomesticInvest = new TreeMap();
  
  private Map deductibleImportCurrent = new TreeMap();
  
  private Map deductibleImportInvest = new TreeMap();
  
  private Map deductibleEuCurrent = new TreeMap();
  
  private Map deductibleEuInvest = new TreeMap();
  
  private Map deductionRectification = new TreeMap();
  
  private Map agriculturalDeductions = new TreeMap();
  
  private Map intraEuDeliveries = new TreeMap();
  
  private Map exports = new TreeMap();
  
  private Map notSubjectedOps = new TreeMap();
  
  private Map reverseChargeInfo = new TreeMap();
  
  private Map notSubjectedVentanilla = new TreeMap();
  
  private Map cashBasisAcquisitions = new TreeMap();
  
  private Map exemptDomesticAcq = new TreeMap();
  
  private Map exemptEuAcq = new TreeMap();
  
  private Map exemptImports = new TreeMap();
  
  /**
   * Five columns shared by every row this report creates: type label, total label, base, rate and
   * amount.
   */
  private static final SQLRowType ROW_TYPE = new SQLRowType();
  
  static
  {
    ROW_TYPE.add("TIPO", Types.CHAR);
    ROW_TYPE.add("TOTAL", Types.CHAR);
    ROW_TYPE.add("BASE", Types.DECIMAL);
    ROW_TYPE.add("PORCENT", Types.DECIMAL);
    ROW_TYPE.add("IMPORTE", Types.DECIMAL);
  }
  
  public VatReport()
  {
    setRowType(ROW_TYPE);
  }
  
  @Override
  public void loadParams(XArray params)
    throws SQLException
  {
    // Parameters are positional: first month, last month, then a Boolean digital-ledger flag; a
    // null or non-Boolean third value fails on the cast.
    Iterator iter = params.iterator();
    XDate firstMonth = XDate.get(iter.next());
    XDate lastMonth = XDate.get(iter.next());
    boolean digitalLedger = ((Boolean)iter.next()).booleanValue();
    // Only checked when assertions are enabled; extra parameters are otherwise ignored.
    assert !iter.hasNext();
    load(firstMonth, lastMonth, digitalLedger);
  }
  
  @Override
  protected void processLine(boolean issued, String invoiceType, String registerType, String operationType, boolean exempt, boolean reverseCharge, boolean notSubjected, boolean specialRegime, boolean specialRegimeAgricultural, boolean cashBasis, BigDecimal exchangeRate, BigDecimal bases, BigDecimal vatRate, BigDecimal vatAmounts, boolean surcharge)
    throws SQLException
  {
    // Both R and X invoice types count as rectifications, but only X has its base and VAT sign
    // flipped.
    boolean rectification = ("R".equals(invoiceType)) || ("X".equals(invoiceType));
    
    if ("X".equals(invoiceType))
    {
      bases = bases.negate();
      vatAmounts = vatAmounts.negate();
    }
    
    // Rectification handling is dropped for reverse-charge lines, issued exempt lines, issued
    // lines that are not type N, and received lines that are neither N nor I. Such lines then take
    // the normal route; an issued R line of type X, for example, lands in exports.
    if ((rectification) && ((reverseCharge) || ((issued) && (exempt)) || ((issued) && (!"N".equals(operationType))) || ((!issued) && (!"N".equals(operationType)) && (!"I".equals(operationType)))))
    {
      rectification = false;
    }
    
    // The rate is truncated, not rounded, to two decimals before normalisation; 21.009 becomes
    // 21.00.
    vatRate = normalizeRate(vatRate.setScale(2, RoundingMode.DOWN));
    
    // For foreign-currency lines the base is converted and rounded half-up, and the VAT is
    // recomputed from that base rather than converted. Base 100, exchange rate 1.1 and rate 21
    // give base 110.00 and VAT 23.10.
    if (exchangeRate.compareTo(Amounts.ONE) != 0)
    {
      bases = bases.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
      vatAmounts = bases.multiply(vatRate).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
    }
    
    // In free layout, zero lines return before dispatch.
    if ((freeLayout) && (bases.signum() == 0) && (vatAmounts.signum() == 0))
    {
      return;
    }
    
    if (issued) {
      processIssued(operationType, reverseCharge, notSubjected, specialRegime, bases, vatRate, vatAmounts, surcharge, rectification);
    }
    else
    {
      processReceived(registerType, operationType, reverseCharge, specialRegimeAgricultural, cashBasis, bases, vatRate, vatAmounts, surcharge, rectification);
    }
  }
  

  /**
   * Posts sales-side lines; a rectification goes only to an adjustments map, whatever its
   * operation type.
   */
  private void processIssued(String operationType, boolean reverseCharge, boolean notSubjected, boolean specialRegime, BigDecimal bases, BigDecimal vatRate, BigDecimal vatAmounts, boolean surcharge, boolean rectification)
    throws SQLException
  {
    // A line with zero base and zero VAT adds nothing to any map.
    if ((bases.signum() == 0) && (vatAmounts.signum() == 0)) return;
    Map map;
    if (rectification)
    {
      map = surcharge ? surchargeAdjustments : baseAdjustments;
      accumulate(map, bases, vatRate, vatAmounts);
    }
    else {
      if (operationType.equals("N"))
      {
        // For domestic sales the checks run in a fixed order: not subjected, then reverse charge,
        // then surcharge, then the general regime. A line that is both not subjected and reverse
        // charge counts only as not subjected.
        if (notSubjected) {
          map = specialRegime ? notSubjectedVentanilla : notSubjectedOps;
          accumulate(map, bases, vatRate, vatAmounts);
        }
        else if (reverseCharge)
        {
          accumulate(reverseChargeInfo, bases, vatRate, vatAmounts);
        }
        else if (surcharge)
        {
          if (freeLayout)
          {
            accumulate(surchargeRegime, bases, vatRate, vatAmounts);
          } else {
            // Unknown surcharge rates fall back to the 0.5 rate
            if ((!surchargeRegime.containsKey(vatRate)) && (!surchargeRates.containsKey(vatRate))) {
              vatRate = HALF;
            }
            // After the fallback the key must exist; with no preset rows, because initRates has
            // not run, this ends in AssertionError.
            if (surchargeRegime.containsKey(vatRate)) {
              accumulate(surchargeRegime, bases, vatRate, vatAmounts);
            }
            else if (surchargeRates.containsKey(vatRate)) {
              accumulate(surchargeRates, bases, vatRate, vatAmounts);
            }
            else throw new AssertionError();
          }
        }
        else
        {
          // Free layout takes any rate into regimenGeneral. Otherwise the rate must equal a preset
          // key, and regimenGeneral is checked before generalRates.
          if ((freeLayout) || (regimenGeneral.containsKey(vatRate)))
          {
            accumulate(regimenGeneral, bases, vatRate, vatAmounts);
          }
          else if (generalRates.containsKey(vatRate))
          {
            accumulate(generalRates, bases, vatRate, vatAmounts);
          }
          else {
            throw new SQLException("Tipo de IVA no permitido: " + vatRate);
          }
        }
      }
      else if (operationType.equals("X"))
      {
        accumulate(exports, bases, vatRate, vatAmounts);
      }
      else
      {
        // Any operation type other than N or X is treated as intra-EU delivery; the assert only
        // fires with assertions enabled.
        assert operationType.equals("I");
        accumulate(intraEuDeliveries, bases, vatRate, vatAmounts);
      }
    }
  }
  

  /**
   * Posts purchase-side lines; register type B selects the investment-goods variant of each
   * deductible map.
   */
  private void processReceived(String registerType, String operationType, boolean reverseCharge, boolean specialRegimeAgricultural, boolean cashBasis, BigDecimal bases, BigDecimal vatRate, BigDecimal vatAmounts, boolean surcharge, boolean rectification)
  {
    if ((bases.signum() == 0) && (vatAmounts.signum() == 0)) return;
    // Surcharge purchases are ignored unless surchargeDeductible is set.
    if ((!surchargeDeductible) && (surcharge)) { return;
    }
    // Cash-basis purchases go only to their summary map, before any rectification, reverse-charge
    // or rate check.
    if (cashBasis)
    {
      accumulate(cashBasisAcquisitions, bases, vatRate, vatAmounts);
    }
    else { Map map;
      if (rectification)
      {
        // A zero-rate rectification counts as an exempt domestic acquisition, not as a deduction
        // change.
        if (vatRate.signum() == 0)
        {
          accumulate(exemptDomesticAcq, bases, vatRate, vatAmounts);
        }
        else
        {
          accumulate(deductionRectification, bases, vatRate, vatAmounts);
          
          // A register-C intra-EU rectification without reverse charge also adjusts accrued VAT,
          // so it is posted on both sides.
          if (("C".equals(registerType)) && ("I".equals(operationType)) && (!reverseCharge))
          {
            accumulate(baseAdjustments, bases, vatRate, vatAmounts);
          }
        }
      }
      else
      {
        if (operationType.equals("N"))
        {
          if (reverseCharge)
          {
            // Domestic reverse charge is counted twice: as accrued VAT in reverseChargeOps and as
            // deductible VAT.
            accumulate(reverseChargeOps, bases, vatRate, vatAmounts);
            map = registerType.equals("B") ? deductibleDomesticInvest : deductibleDomestic;
            accumulate(map, bases, vatRate, vatAmounts);
          }
          else if (vatRate.signum() == 0)
          {
            accumulate(exemptDomesticAcq, bases, vatRate, vatAmounts);
          }
          else if (registerType.equals("B"))
          {
            accumulate(deductibleDomesticInvest, bases, vatRate, vatAmounts);
          }
          else if (specialRegimeAgricultural)
          {
            accumulate(agriculturalDeductions, bases, vatRate, vatAmounts);
          }
          else
          {
            accumulate(deductibleDomestic, bases, vatRate, vatAmounts);
          }
        }
        else if (operationType.equals("X"))
        {
          if (reverseCharge)
          {
            // Import reverse charge likewise appears both as accrued and as deductible.
            accumulate(reverseChargeOps, bases, vatRate, vatAmounts);
            map = registerType.equals("B") ? deductibleImportInvest : deductibleImportCurrent;
            accumulate(map, bases, vatRate, vatAmounts);
          }
          else if (vatRate.signum() == 0)
          {
            accumulate(exemptImports, bases, vatRate, vatAmounts);
          }
          else
          {
            map = registerType.equals("B") ? deductibleImportInvest : deductibleImportCurrent;
            accumulate(map, bases, vatRate, vatAmounts);
          }
        }
        else
        {
          assert operationType.equals("I");
          // Unlike the domestic case, non-reverse-charge intra-EU purchases with a non-zero rate
          // still post to intraEuAcquisitions as well as to a deductible map. Reverse charge is
          // checked before the zero-rate test, so a zero-rate reverse-charge line is not treated
          // as exempt.
          if (reverseCharge)
          {
            accumulate(intraEuAcquisitions, bases, vatRate, vatAmounts);
            map = registerType.equals("B") ? deductibleEuInvest : deductibleEuCurrent;
            accumulate(map, bases, vatRate, vatAmounts);
          }
          else if (vatRate.signum() == 0)
          {
            accumulate(exemptEuAcq, bases, vatRate, vatAmounts);
          }
          else
          {
            accumulate(intraEuAcquisitions, bases, vatRate, vatAmounts);
            map = registerType.equals("B") ? deductibleEuInvest : deductibleEuCurrent;
            accumulate(map, bases, vatRate, vatAmounts);
          }
        }
      }
    }
  }
  
  @Override
  protected Map pickMap(String registerType, String invoiceType, BigDecimal vatRate) {
    boolean rectification = ("R".equals(invoiceType)) || ("X".equals(invoiceType));
    
    if (rectification)
    {
      return deductionRectification;
    }
    
    if (vatRate.signum() == 0)
    {
      return exemptDomesticAcq;
    }
    
    if (registerType.equals("B"))
    {
      return deductibleDomesticInvest;
    }
    
    return deductibleDomestic;
  }
  
  @Override
  protected void buildReport()
  {
    // Each header call returns a total row starting at zero; the addGroup calls that follow work
    // on that row before it is appended.
    SQLRow devengado = newHeaderRow("IVA DEVENGADO");
    addGroup(devengado, regimenGeneral, "Régimen general");
    addGroup(devengado, intraEuAcquisitions, "Adquisiciones intracomunitarias de bienes y servicios");
    addGroup(devengado, reverseChargeOps, "Otras operaciones con inversión del sujeto pasivo");
    addGroup(devengado, baseAdjustments, "Modificación bases y cuotas");
    addGroup(devengado, surchargeRegime, "Recargo de equivalencia");
    addGroup(devengado, surchargeAdjustments, "Modificación bases y cuotas del recargo de equivalencia");
    
    appendRow(devengado);
    
    SQLRow deducible = newHeaderRow("IVA DEDUCIBLE");
    addGroup(deducible, deductibleDomestic, "Operaciones interiores corrientes");
    addGroup(deducible, deductibleDomesticInvest, "Operaciones interiores con bienes de inversión");
    addGroup(deducible, deductibleImportCurrent, "Importaciones de bienes corrientes");
    addGroup(deducible, deductibleImportInvest, "Importaciones de bienes de inversión");
    addGroup(deducible, deductibleEuCurrent, "Adquisiciones intracomunitarias de bienes y servicios corrientes");
    addGroup(deducible, deductibleEuInvest, "Adquisiciones intracomunitarias de bienes de inversión");
    addGroup(deducible, deductionRectification, "Rectificación de deducciones");
    addGroup(deducible, agriculturalDeductions, "Régimen especial de agricultura, ganadería y pesca");
    
    // The deductible total shows only the VAT amount, since a sum of bases is not reported there.
    deducible.setNull("BASE");
    
    appendRow(deducible);
    
    SQLRow regimenGen = newHeaderRow("RESULTADO RÉGIMEN GENERAL");
    regimenGen.setNull("BASE");
    appendRow(regimenGen);
    // In fixed layout these groups are added to the accrued total after it and the result row have
    // been appended. The subtraction below reads the accrued total only after these additions.
    if (!freeLayout) {
      addGroup(devengado, generalRates, "Régimen general");
      addGroup(devengado, surchargeRates, "Recargo de equivalencia");
    }
    
    devengado.setNull("BASE");
    
    // Result equals accrued minus deductible amount, e.g. 2100.00 accrued and 840.00 deductible
    // give 1260.00.
    regimenGen.set("IMPORTE", devengado.getBigDecimal("IMPORTE").subtract(deducible.getBigDecimal("IMPORTE")));
    
    // The returned total row is discarded. Only in free layout does this call add anything to the
    // report: the title row.
    newHeaderRow("INFORMACIÓN ADICIONAL");
    addSummaryRow(intraEuDeliveries, "Entregas intracomunitarias de bienes y servicios");
    addSummaryRow(exports, "Exportaciones y operaciones asimiladas");
    addSummaryRow(notSubjectedOps, "Operaciones no sujetas por reglas de localización");
    addSummaryRow(reverseChargeInfo, "Operaciones sujetas con inversión del sujeto pasivo");
    addSummaryRow(notSubjectedVentanilla, "Op. no suj. p. reglas de localización acogidas a r. e. ventanilla única");
    addSummaryRow(cashBasisAcquisitions, "Importe de las adquisiciones sujetas al R.E. Criterio de Caja");
    addSummaryRow(exemptDomesticAcq, "Adquisiciones interiores exentas");
    addSummaryRow(exemptEuAcq, "Adquisiciones intracomunitarias exentas");
    addSummaryRow(exemptImports, "Importaciones exentas");
  }
  

  /**
   * In free layout a title-only row is appended at once; the returned total row is appended by the
   * caller.
   */
  private SQLRow newHeaderRow(String title)
  {
    if (freeLayout)
    {
      SQLRow row = new SQLRow(ROW_TYPE);
      row.set("TIPO", title);
      appendRow(row);
    }
    
    SQLRow row = new SQLRow(ROW_TYPE);
    row.set("TOTAL", "Total  " + title + ":");
    row.set("BASE", Amounts.ZERO);
    row.set("IMPORTE", Amounts.ZERO);
    return row;
  }
  
  /**
   * Always appends exactly one row per map, with zeros when the map is empty, summing BASE and
   * IMPORTE over all its rows regardless of rate.
   */
  private void addSummaryRow(Map groups, String title)
  {
    SQLRow row = new SQLRow(ROW_TYPE);
    row.set("TIPO", title);
    row.set("BASE", Amounts.ZERO);
    row.set("IMPORTE", Amounts.ZERO);
    
    Iterator iter = groups.values().iterator();
    while (iter.hasNext()) {
      SQLRow r = (SQLRow)iter.next();
      row.set("BASE", row.getBigDecimal("BASE").add(r.getBigDecimal("BASE")));
      row.set("IMPORTE", row.getBigDecimal("IMPORTE").add(r.getBigDecimal("IMPORTE")));
    }
    row.set("TIPO", title);
    appendRow(row);
  }
  
  // Pre-fills the fixed rate rows shown when the layout is not free
  private void initRates()
  {
    if (freeLayout) return;
    // Each later row is copied from the previous one and then only PORCENT changes, so every
    // preset starts with zero base and amount. Insertion order fixes display order: 0, 4, 5, 10
    // and 21 for the general regime.
    SQLRow row = newRow();
    row.set("BASE", Amounts.ZERO);
    row.set("IMPORTE", Amounts.ZERO);
    row.set("PORCENT", Amounts.ZERO);
    regimenGeneral.put(Amounts.ZERO, row);
    row = new SQLRow(row);
    row.set("PORCENT", new BigDecimal("4"));
    regimenGeneral.put(new BigDecimal("4"), row);
    row = new SQLRow(row);
    row.set("PORCENT", new BigDecimal("5"));
    regimenGeneral.put(new BigDecimal("5"), row);
    row = new SQLRow(row);
    row.set("PORCENT", new BigDecimal("10"));
    regimenGeneral.put(new BigDecimal("10"), row);
    row = new SQLRow(row);
    row.set("PORCENT", new BigDecimal("21"));
    regimenGeneral.put(new BigDecimal("21"), row);
    row = new SQLRow(row);
    row.set("PORCENT", Amounts.ZERO);
    generalRates.put(Amounts.ZERO, row);
    row = new SQLRow(row);
    row.set("PORCENT", new BigDecimal("1.75"));
    surchargeRegime.put(new BigDecimal("1.75"), row);
    row = new SQLRow(row);
    row.set("PORCENT", Amounts.ZERO);
    surchargeRegime.put(Amounts.ZERO, row);
    row = new SQLRow(row);
    row.set("PORCENT", new BigDecimal("1.4"));
    surchargeRegime.put(new BigDecimal("1.4"), row);
    row = new SQLRow(row);
    row.set("PORCENT", new BigDecimal("5.2"));
    surchargeRegime.put(new BigDecimal("5.2"), row);
    row = new SQLRow(row);
    row.set("PORCENT", HALF);
    surchargeRates.put(HALF, row);
  }
  
  @Override
  public void close()
  {
    // Lists every accumulator map; a new map field must be added here or its totals will carry
    // over into the next run.
    Map[] maps = {
      regimenGeneral, 
      generalRates, 
      intraEuAcquisitions, 
      reverseChargeOps, 
      baseAdjustments, 
      surchargeRegime, 
      surchargeRates, 
      surchargeAdjustments, 
      deductibleDomestic, 
      deductibleDomesticInvest, 
      deductibleImportCurrent, 
      deductibleImportInvest, 
      deductibleEuCurrent, 
      deductibleEuInvest, 
      deductionRectification, 
      agriculturalDeductions, 
      intraEuDeliveries, 
      exports, 
      notSubjectedOps, 
      reverseChargeInfo, 
      notSubjectedVentanilla, 
      cashBasisAcquisitions, 
      exemptDomesticAcq, 
      exemptEuAcq, 
      exemptImports };
    
    for (int i = 0; i < maps.length; i++)
    {
      maps[i].clear();
    }
    
    super.close();
    
    // Runs after clearing so the next run starts with fresh preset rate rows when the layout is
    // fixed.
    initRates();
  }
}
