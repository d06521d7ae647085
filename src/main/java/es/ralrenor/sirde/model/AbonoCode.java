/*
 * Parses the barcode text of a pass into typed fields and checks them. loadCode joins the two
 * optional halves with "-" and trims the text. It then settles the two-letter pass type, either
 * from the given type or from the code's prefix, and hands the text to one parser per type: VJ,
 * BU, or the VAC layout used by UD, UM, JM, NA and XX. The VJ and VAC parsers finish by running
 * VerifyFields, which sets error. Callers then read isCorrect and getError and use
 * matchesOriginDestiny and allowsTicketsOfDate, which only restrict VAC types.
 */
package es.ralrenor.sirde.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AbonoCode
{
  private String idAbono;
  private String vac;
  private String sequence;
  private String userDni;
  private String fechaNacimiento;
  private String ordenNacimiento;
  private String fecha;
  private String origen;
  private String destino;
  private String fechaInicio;
  private String fechaFin;
  /**
   * Both dates stay at the epoch (Date(0)) unless a VAC code's dates are parsed; convertToDate
   * also returns the epoch for empty or unparseable text.
   */
  private Date fechaInicioAsDate;
  private Date fechaFinAsDate;
  /**
   * Null means valid; any other value is the reason the code was rejected.
   */
  private String error;
  private String tipoAbono;
  /**
   * Holds the text after the id: for VAC types everything after the first dash, upper-cased; for
   * VJ the third dash field; for BU an empty string.
   */
  private String datosDescriptivos;

  /**
   * Constructor de la clase AbonoCode
   */
  public AbonoCode()
  {
    tipoAbono = null;
    fechaInicioAsDate = new Date(0);
    fechaFinAsDate = new Date(0);
    error = null;
  }

  /**
   * Devuelve true si el abono es correcto; si no, el error se obtiene con getError()
   */
  public boolean isCorrect()
  {
    return error == null;
  }

  /**
   * Carga un codigo de barra generico, y devuelve con una lista de campos del codigo, los campos pueden ser diferentes en funcion de la lontigud y del tipo de abono
   *
   * @param tipoAbono
   * @param codigoPre
   * @param codigoPost
   */
  public static AbonoCode loadCode(String tipoAbono, String codigoPre, String codigoPost)
  {
    String codigoCompleto;

    // Example: pre "123" and post "ABC" give "123-ABC"; if only one half is non-blank, that half
    // is used; if both are blank the result is null, which the other overload reports as an empty
    // code.
    if ((codigoPre == null) || codigoPre.isBlank())
    {
      if ((codigoPost != null) && !codigoPost.isBlank())
      {
        codigoCompleto = codigoPost;
      }
      else
      {
        codigoCompleto = null;
      }
    }
    else
    {
      if (codigoPost == null || codigoPost.isBlank())
      {
        codigoCompleto = codigoPre;
      }
      else
      {
        codigoCompleto = codigoPre + "-" + codigoPost;
      }
    }
    return loadCode(tipoAbono, codigoCompleto);
  }

  /**
   * Carga un codigo de barra generico, y devuelve con una lista de campos del codigo, los campos pueden ser diferentes en funcion de la lontigud y del tipo de abono
   *
   * @param tipoAbono
   * @param idAbono
   */
  public static AbonoCode loadCode(String tipoAbono, String idAbono)
  {
    AbonoCode ret = new AbonoCode();

    // A null or blank id stops here with an error and no type.
    if ((idAbono == null) || idAbono.isBlank())
    {
      ret.idAbono = null;
      ret.error = "Código de abono vacío";
      return ret;
    }
    else
    {
      String tipoAbonoAux = tipoAbono;

      if (tipoAbonoAux != null)
      {
        tipoAbonoAux = tipoAbonoAux.trim();
      }
      if (idAbono != null)
      {
        idAbono = idAbono.trim();
      }

      ret.idAbono = idAbono;
      ret.datosDescriptivos = ret.idAbono;

      String tipoAbonoCodigo = null;

      if ((tipoAbonoAux == null) || tipoAbonoAux.isBlank())
      {
        // Si no se especifica el tipo de abono, se intenta averiguar a partir del identificador de abono
        if (idAbono.length() > 4)
        {
          if (idAbono.startsWith("JV") || idAbono.startsWith("jv"))
          {
            // This looks at the two characters after "JV". A digit first, as in "JV24...", gives
            // VJ, and those digits are the year VerifyFields checks. A letter first, as in
            // "JVAB...", gives BU.
            String tipoAbonoJoven = idAbono.substring(2, 4);
            if ((tipoAbonoJoven.charAt(0) >= '0') && (tipoAbonoJoven.charAt(0) <= '9'))
            {
              tipoAbonoCodigo = "VJ";
            }
            else
            {
              tipoAbonoCodigo = "BU";
            }
          }
          else
          {
            // Only an uppercase "B" is matched here, while the JV prefix also matches lowercase.
            // Any other prefix is treated as the generic VAC type XX.
            if (idAbono.startsWith("B"))
            {
              tipoAbonoCodigo = "BU";
            }
            else
            {
              tipoAbonoCodigo = "XX";
            }
          }
        }
      }
      else
      {
        tipoAbonoAux = tipoAbonoAux.toUpperCase();
        // An explicit type is upper-cased first. A value outside the listed codes leaves
        // tipoAbonoCodigo null, so it ends as an unknown type and the upper-cased text is kept in
        // tipoAbono.
        switch (tipoAbonoAux)
        {
          case "VJ":
          case "BU":
          case "UD":
          case "UM":
          case "JM":
          case "NA":
            tipoAbonoCodigo = tipoAbonoAux;
            break;
          case "XX":
            tipoAbonoCodigo = "XX";
            break;
        }
      }

      // VJ and BU have their own parsers; every other accepted code (UD, UM, JM, NA, XX) follows
      // the VAC layout.
      if ((tipoAbonoCodigo != null) && !tipoAbonoCodigo.isBlank())
      {
        if (tipoAbonoCodigo.equals("VJ"))
        {
          return parseYoungAbonoCode(ret, idAbono);
        }
        else if (tipoAbonoCodigo.equals("BU"))
        {
          return parseBilleteUnicoCode(ret, idAbono);
        }
        else
        {
          return parseVacAbonoCode(ret, idAbono, tipoAbonoCodigo);
        }
      }
      else
      {
        // No puede determinar el tipo de abono
        ret.error = "Tipo de abono desconocido";
        ret.tipoAbono = tipoAbonoAux;
        ret.idAbono = idAbono;
        ret.datosDescriptivos = "";
        return ret;
      }
    }
  }

  private static AbonoCode parseBilleteUnicoCode(AbonoCode ret, String codigo)
  {
    ret.tipoAbono = "BU";
    ret.idAbono = codigo;
    ret.datosDescriptivos = "";
    return ret;
  }

  private static AbonoCode parseYoungAbonoCode(AbonoCode ret, String codigo)
  {
    ret.tipoAbono = "VJ";
    String camposAbono[];

    codigo = codigo.toUpperCase(Locale.ROOT);
    // The code splits into at most 3 parts, so dashes after the second one stay in the last part.
    // Example: "jv24-12345678z-extra-x" gives id "JV24-12345678Z", DNI "12345678Z" and descriptive
    // data "EXTRA-X".
    camposAbono = codigo.split("[-]", 3);

    if (camposAbono.length < 2)
    {
      ret.error = "Campos insuficientes en código de descuento";
      return ret;
    }
    else
    {
      ret.idAbono = camposAbono[0] + "-" + camposAbono[1];
      ret.datosDescriptivos = "";
      if (camposAbono.length > 2)
      {
        ret.datosDescriptivos = ret.datosDescriptivos + camposAbono[2];
      }
      ret.userDni = camposAbono[1];
      ret.VerifyFields();
      return ret;
    }
  }

  private static AbonoCode parseVacAbonoCode(AbonoCode ret, String codigo, String tipoAbonoCodigo)
  {
    ret.tipoAbono = tipoAbonoCodigo;

    String camposAbono[];

    // The expected layout is VACSEQ-user-origin-destination-start-end. The limit of 6 keeps any
    // further dashes inside the end date field.
    camposAbono = codigo.split("[-]", 6);

    if (camposAbono.length < 6)
    {
      ret.error = "Campos insuficientes en código de abono";
      return ret;
    }
    else
    {
      String citizen;

      ret.idAbono = camposAbono[0].trim();
      // Everything after the first dash is kept, upper-cased, so getRawCode can rebuild the code.
      ret.datosDescriptivos = codigo.substring(camposAbono[0].length() + 1).toUpperCase(Locale.ROOT).trim();
      if (camposAbono[0].length() < 4)
      {
        ret.error = "Campo VAC SEQ de tamaño insuficiente";
        return ret;
      }
      if (!isComposedByNumbers(camposAbono[0]))
      {
        ret.error = "Campo VAC SEQ no numérico";
        return ret;
      }
      // The first three digits are the VAC and the rest is the sequence; for example, "1234567"
      // gives vac "123" and sequence "4567".
      ret.vac = camposAbono[0].substring(0, 3);
      ret.sequence = camposAbono[0].substring(3);
      ret.userDni = camposAbono[1];
      ret.origen = camposAbono[2];
      ret.destino = camposAbono[3];
      ret.fechaInicio = camposAbono[4];
      ret.fechaFin = camposAbono[5];
      ret.fechaInicioAsDate = convertToDate(ret.fechaInicio, false);
      ret.fechaFinAsDate = convertToDate(ret.fechaFin, true);

      if (!ret.userDni.isEmpty())
      {
        // Formato del campo usuario: DNI[:fechaNacimiento[:ordenNacimiento]]
        String camposUsuario[] = ret.userDni.split(":", 3);

        // The user field is only split when it contains a ":". For example, "N123:19900101" gives
        // DNI "N123", birth date "19900101" and birth order "1" by default. A plain "N123" leaves
        // both birth fields null.
        if (camposUsuario.length > 1)
        {
          citizen = camposUsuario[0];
          ret.userDni = citizen;
          ret.fechaNacimiento = camposUsuario[1];
          if (camposUsuario.length > 2)
          {
            ret.ordenNacimiento = camposUsuario[2];
          }
          else
          {
            ret.ordenNacimiento = "1";
          }
        }
      }

      // Y retornamos
      ret.VerifyFields();
      return ret;
    }
  }

  /**
   * Convierte una fecha AAAAMMDD; si es fecha de fin se lleva a las 23:59
   */
  private static Date convertToDate(String strDate, boolean endDate)
  {
    if (strDate.isEmpty())
    {
      return new Date(0);
    }

    try
    {
      // SimpleDateFormat is lenient by default, so out-of-range digits roll over into a later date
      // instead of throwing.
      SimpleDateFormat dmyFormat = new SimpleDateFormat("yyyyMMdd");
      Date date = dmyFormat.parse(strDate);
      // End dates are moved to 23:59 of their day, with seconds kept at zero, so
      // allowsTicketsOfDate accepts times on the last day up to that minute.
      if (endDate)
      {
        date.setHours(23);
        date.setMinutes(59);
      }
      return date;
    }
    catch (Exception e)
    {
      // Salta si hay un error al convertir la cadena a fecha
      return new Date(0);
    }
  }

  private boolean esAbonoVeranoJoven()
  {
    return ((tipoAbono != null) && tipoAbono.equals("VJ"));
  }

  private boolean esAbonoTipoVac()
  {

    return ((tipoAbono != null) && (tipoAbono.equals("UD") || tipoAbono.equals("UM") || tipoAbono.equals("JM") || tipoAbono.equals("NA") || tipoAbono.equals("XX")));
  }

  private boolean esAbonoBilleteUnico()
  {
    return ((tipoAbono != null) && tipoAbono.equals("BU"));
  }

  private boolean VerifyFields()
  {
    // The checks stop at the first one that fails, setting error and returning false; if every
    // check passes, error is left null and the result is true.
    error = null;
    if (esAbonoVeranoJoven())
    {
      // TODO: Comprobar cuando acabe la temporada
      if (userDni.isEmpty())
      {
        error = "El campo DNI está vacío";
        return false;
      }
      // anyo stays -1 for ids of 4 characters or fewer, and becomes 0 when those two characters
      // are not a number.
      int anyo = -1;
      String anyoSt = "";

      if ((idAbono != null) && (idAbono.length() > 4))
      {
        try
        {
          anyoSt = idAbono.substring(2, 4);
          anyo = Integer.parseInt(anyoSt);
        }
        catch (Exception e)
        {
          anyo = 0;
        }
      }
      Calendar calendar = Calendar.getInstance();
      // This is a two-digit year window: if the current year ends in 25, only 24 and 25 are
      // accepted.
      int currentYear = calendar.get(calendar.YEAR) % 100;

      if ((anyo < (currentYear - 1)) || (anyo > currentYear))
      {
        error = "El año del código de verano joven (" + anyoSt + ") está fuera de rango.";
        return false;
      }
      return true;
    }
    else if (esAbonoTipoVac())
    {
      if (userDni.isEmpty())
      {
        error = "El campo DNI está vacío";
        return false;
      }
      // The user id must start with N, P or X, in either case.
      char typeOfId = Character.toUpperCase(userDni.charAt(0));

      if ((typeOfId != 'N') && (typeOfId != 'P') && (typeOfId != 'X'))
      {
        error = "La identificación del usuario no tiene un tipo válido. Encontrado '" + typeOfId + "' en lugar de 'N' o 'P'";
        return false;
      }

      // Origin and destination must each be exactly 9 digits, and both dates exactly 8 digits; the
      // dates' values are not checked here.
      if (origen.length() != 9)
      {
        error = "El código de poblacion origen no tiene 9 dígitos";
        return false;
      }

      if (!isComposedByNumbers(origen))
      {
        error = "El código de poblacion origen no es numérico";
        return false;
      }

      if (destino.length() != 9)
      {
        error = "El código de poblacion destino no tiene 9 dígitos";
        return false;
      }

      if (!isComposedByNumbers(destino))
      {
        error = "El código de poblacion destino no es numérico";
        return false;
      }

      if (fechaInicio.length() != 8)
      {
        error = "La fecha de inicio no tiene 8 dígitos (AAAAMMDD)";
        return false;
      }
      if (!isComposedByNumbers(fechaInicio))
      {
        error = "El código de fecha de inicio no es numérico";
        return false;
      }

      if (fechaFin.length() != 8)
      {
        error = "La fecha de fin no tiene 8 dígitos (AAAAMMDD)";
        return false;
      }

      if (!isComposedByNumbers(fechaFin))
      {
        error = "El código de fecha de fin no es numérico";
        return false;
      }
    }
    else if (esAbonoBilleteUnico())
    {
      // Verificar el tamaño completo del código
      if (idAbono.length() < 14)
      {
        error = "El código de Billete Unico es demasiado corto";
        return false;
      }
    }
    else
    {
      // A null type passes with no checks, while any unrecognised non-null type fails.
      if (tipoAbono != null)
      {
        error = "Tipo de abono desconocido";
        return false;
      }
      // Ninguna verificación por el momento
    }
    error = null;
    return true;
  }

  public boolean isEmpty()
  {
    // True only when both the id and the descriptive data are null or blank.
    return (((idAbono == null) || idAbono.isBlank()) && ((datosDescriptivos == null) || datosDescriptivos.isBlank()));
  }

  private static boolean isComposedByNumbers(String st)
  {
    if (st == null)
    {
      return false;
    }
    int stlenght = st.length();

    if (stlenght == 0)
    {
      return false;
    }
    for (int m = 0; m < stlenght; m++)
    {
      // Character.isDigit also accepts Unicode digits outside 0-9.
      if (!Character.isDigit(st.charAt(m)))
      {
        return false;
      }
    }
    return true;
  }

  public boolean matchesOriginDestiny(String sOrigen, String sDestino)
  {
    if (!esAbonoTipoVac())
    {
      // Si no es un abono tipo VAC, entonces no hace falta verificar el origen ni destino
      return true;
    }
    // The match works in either direction: a pass from A to B also accepts a trip from B to A.
    if ((origen.equals(sOrigen) && destino.equals(sDestino)) || ((destino.equals(sOrigen) && origen.equals(sDestino))))
    {
      return true;
    }
    return false;
  }

  public boolean allowsTicketsOfDate(Date date)
  {
    if (!esAbonoTipoVac())
    {
      // Si no es un abono tipo VAC, entonces no hace falta verificar la fecha
      return true;
    }
    // Both bounds are inclusive, and a null date is rejected.
    return ((date != null) && (date.compareTo(fechaInicioAsDate) >= 0) && (date.compareTo(fechaFinAsDate) <= 0));
  }

  public String getRawCode()
  {
    if (esAbonoTipoVac())
    {
      // For VAC types the code is always rebuilt with the dash, even when the descriptive part is
      // blank.
      return idAbono + "-" + datosDescriptivos;
    }
    else if ((datosDescriptivos == null) || datosDescriptivos.isBlank())
    {
      return idAbono;
    }
    return idAbono + "-" + datosDescriptivos;
  }

  /**
   * Devuelve visualmente el código de abono
   */
  public String getDatosDescriptivosAbono()
  {
    return (datosDescriptivos == null ? "" : datosDescriptivos);
  }

  /**
   * Devuelve el identificador del abono
   */
  public String getIdAbono()
  {
    return (idAbono == null ? "" : idAbono);
  }

  // Métodos Get/Set----------------------------------------------------------

  public String getVac()
  {
    return vac;
  }

  public void setVac(String vac)
  {
    this.vac = vac;
  }

  public String getSequence()
  {
    return sequence;
  }

  public void setSequence(String sequence)
  {
    this.sequence = sequence;
  }

  public String getUserDni()
  {
    return userDni;
  }

  public void setUserDni(String userDni)
  {
    this.userDni = userDni;
  }

  public String getFechaNacimiento()
  {
    return fechaNacimiento;
  }

  public void setFechaNacimiento(String fechaNacimiento)
  {
    this.fechaNacimiento = fechaNacimiento;
  }

  public String getOrdenNacimiento()
  {
    return ordenNacimiento;
  }

  public void setOrdenNacimiento(String ordenNacimiento)
  {
    this.ordenNacimiento = ordenNacimiento;
  }

  public String getFecha()
  {
    return fecha;
  }

  public void setFecha(String fecha)
  {
    this.fecha = fecha;
  }

  public String getOrigen()
  {
    return origen;
  }

  public void setOrigen(String origen)
  {
    this.origen = origen;
  }

  public String getDestino()
  {
    return destino;
  }

  public void setDestino(String destino)
  {
    this.destino = destino;
  }

  public String getFechaInicio()
  {
    return fechaInicio;
  }

  public void setFechaInicio(String fechaInicio)
  {
    this.fechaInicio = fechaInicio;
  }

  public String getFechaFin()
  {
    return fechaFin;
  }

  public void setFechaFin(String fechaFin)
  {
    this.fechaFin = fechaFin;
  }

  public Date getFechaInicioAsDate()
  {
    return fechaInicioAsDate;
  }

  public Date getFechaFinAsDate()
  {
    return fechaFinAsDate;
  }

  public String getError()
  {
    return error;
  }

  public void setError(String error)
  {
    this.error = error;
  }

  public String getTipoAbono()
  {
    return tipoAbono;
  }

  public String getTipoAbonoForServer()
  {
    // Maps the two-letter codes to server names. XX yields null, and any other value, null
    // included, is returned unchanged.
    if (tipoAbono == null)
      return null;
    switch (tipoAbono)
    {
      case "VJ":
        return "VERANO_JOVEN";
      case "BU":
        return "BILLETE_UNICO";
      case "UD":
        return "UNIVERSAL_10V";
      case "NA":
        return "ANUAL_0-14";
      case "UM":
        return "UNIVERSAL_MENSUAL";
      case "JM":
        return "MENSUAL_15-26";
      case "XX":
        return null;
    }
    return tipoAbono;
  }

  public void setTipoAbono(String tipoAbono)
  {
    this.tipoAbono = tipoAbono;
  }
}
