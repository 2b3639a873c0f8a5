/*
 * Static helpers for an invoicing server that format and parse dates, money amounts, JSON,
 * Brazilian document masks and addresses, and that spread order-level discounts and fees across
 * sale lines. Most date helpers funnel into `parseDate` and `formatDate`, which build a new
 * `SimpleDateFormat` per call and return null on failure instead of throwing. Money helpers work
 * in `BigDecimal` with HALF_UP rounding and treat null as zero in most places. No mutable state is
 * kept here: the mode checks read `AppConfig.launchMode`, and `localIpAddress` is synchronized.
 * `allocateItemTotals` uses the decimal, parsing and formatting helpers to rebuild the sale lines,
 * assign each its share of fees and discount, reconcile rounding remainders and optionally split
 * lines whose unit price needs a third decimal.
 */
package app.system;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import config.AppConfig;
import core.annotations.ExportedField;
import core.annotations.TransientField;
import core.beerpass.net.Address;
import core.constants.NumericLimits;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.invoice.model.SaleItem;
import core.json.ReflectiveSerializer;
import exceptions.ValidationException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.text.MaskFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.security.crypto.bcrypt.BCrypt;

public class FormatUtils
{
 /**
  * `%1s` is a width-1 string conversion, not an argument index, so it only pads an empty argument
  * to one space; the result here is "Server - 2.12.19".
  */
 public static String serverVersionLabel()
 {
  return String.format("%1s - %2s", "Server", "2.12.19");
 }

 /**
  * Puts the label after a pipe, for example "Login" becomes "Login | Server - 2.12.19".
  */
 public static String withServerVersion(String text)
 {
  return String.format("%1s | %2s", text, serverVersionLabel());
 }

 /**
  * Both mode checks read the static launch mode on every call and ignore case; a null mode makes
  * both return false, since equalsIgnoreCase(null) is false.
  */
 public static boolean isTrayMode()
 {
  return "tray".equalsIgnoreCase(AppConfig.launchMode);
 }

 public static boolean isPartnerMode()
 {
  return "whitelabel".equalsIgnoreCase(AppConfig.launchMode);
 }

 /**
  * Finds the address of the interface the OS would route outbound traffic through; synchronized,
  * so concurrent callers run one at a time.
  */
 public static synchronized String localIpAddress()
 {
  try
  {
   try (var socket = new DatagramSocket())
   {
    // Connecting a UDP socket sends no packet; it only binds a route, which fixes the local
    // address read on the next line.
    socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
    return socket.getLocalAddress().getHostAddress();
   }
  }
  catch (SocketException | UnknownHostException e)
  {
   e.printStackTrace();
   // Null here is turned into placeholder text by localIpOrDefault and then compared as a host in
   // resolveHost.
   return null;
  }
 }

 public static String normalizeLoopback(String host)
 {
  try
  {
   if (!host.equals("0:0:0:0:0:0:0:1"))
   {
    return host;
   }
   else
   {
    return "localhost";
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
   return null;
  }
 }

 /**
  * An unconnected socket returns a null InetAddress, and a null socket throws; both fall into the
  * catch and return null.
  */
 public static String remoteHostOf(Socket socket)
 {
  try
  {
   return normalizeLoopback(socket.getInetAddress().getHostAddress());
  }
  catch (Exception e)
  {
   e.printStackTrace();
   return null;
  }
 }

 public static String localIpOrDefault()
 {
  String ip = localIpAddress();
  return ip == null ? "IP não encontrado" : ip;
 }

 public static String localHostName()
 {
  try
  {
   return InetAddress.getLocalHost().getHostName();
  }
  catch (UnknownHostException e)
  {
   e.printStackTrace();
   return null;
  }
 }

 /**
  * Core parser behind the parse helpers. A null zone leaves the formatter in the JVM default zone,
  * and any failure (bad pattern, unparseable text) prints the trace and returns null.
  */
 public static Date parseDate(String text, String pattern, TimeZone zone)
 {
  try
  {
   // Empty or null text returns null here, so no stack trace is printed for absent values.
   if (isEmptyText(text))
   {
    return null;
   }

   // A new formatter per call, because SimpleDateFormat keeps mutable state and must not be shared
   // between threads.
   SimpleDateFormat format = new SimpleDateFormat(pattern);
   if (!FormatUtils.isNull(zone))
   {
    format.setTimeZone(zone);
   }

   // parse(String) reads from the start of the text and may stop before its end, so trailing
   // characters after a match are ignored.
   return format.parse(text);
  }
  catch (Exception e)
  {
   e.printStackTrace();
   return null;
  }
 }

 /**
  * Core formatter; a null date, or a pattern that SimpleDateFormat rejects, returns null without
  * logging.
  */
 public static String formatDate(Date date, String pattern, TimeZone zone)
 {
  try
  {
   if (FormatUtils.isNull(date))
   {
    return null;
   }

   SimpleDateFormat format = new SimpleDateFormat(pattern);
   if (!FormatUtils.isNull(zone))
   {
    format.setTimeZone(zone);
   }

   return format.format(date);
  }
  catch (Exception e)
  {
   return null;
  }
 }

 public static Date parseDateLocal(String text, String pattern)
 {
  return parseDate(text, pattern, null);
 }

 public static Date parseDate(String text, String pattern)
 {
  return parseDateLocal(text, pattern);
 }

 /**
  * Same effect as a null zone, since the formatter starts in the default zone; it only spells the
  * zone out.
  */
 public static Date parseDateInDefaultZone(String text, String pattern)
 {
  return parseDate(text, pattern, TimeZone.getDefault());
 }

 public static Date parseDateInUtc(String text, String pattern)
 {
  return parseDate(text, pattern, TimeZone.getTimeZone("UTC"));
 }

 public static String formatDateLocal(Date date, String pattern)
 {
  return formatDate(date, pattern, null);
 }

 public static String formatDateInUtc(Date date, String pattern)
 {
  return formatDate(date, pattern, TimeZone.getTimeZone("UTC"));
 }

 public static String formatDateTimeMillis(Date date)
 {
  return formatDateLocal(date, "yyyy-MM-dd HH:mm:ss.SSS");
 }

 public static String formatDateTime(Date date)
 {
  return formatDateLocal(date, "yyyy-MM-dd HH:mm:ss");
 }

 public static String formatDateTimeUtc(Date date)
 {
  return formatDateInUtc(date, "yyyy-MM-dd HH:mm:ss");
 }

 public static String formatDateMinutes(Date date)
 {
  return formatDateLocal(date, "yyyy-MM-dd HH:mm");
 }

 public static String formatDateOnly(Date date)
 {
  return formatDateLocal(date, "yyyy-MM-dd");
 }

 public static String formatDateOnlyUtc(Date date)
 {
  return formatDateInUtc(date, "yyyy-MM-dd");
 }

 //2021-12-27T01:14:30.859+0000
 public static String formatIsoWithOffset(Date date)
 {
  return formatDateLocal(date, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
 }

 //2021-12-27T01:14:30Z
 public static String formatIsoUtc(Date date)
 {
  return formatDateInUtc(date, "yyyy-MM-dd'T'HH:mm:ss'Z'");
 }

 //2021-12-27T01:14:30.859+00:00
 public static Date parseIsoWithOffset(String text)
 {
  return parseDateLocal(text, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
 }

 //2021-12-27T01:14:30+00:00
 public static String formatIsoOffsetXxx(Date date)
 {
  return formatDateLocal(date, "yyyy-MM-dd'T'HH:mm:ssXXX");
 }

 /**
  * Reads an offset timestamp such as "2021-12-27T01:14:30.859+00:00" and rewrites it as
  * "yyyy-MM-dd HH:mm:ss" in the JVM default zone; unparseable input gives null.
  */
 public static String isoToDateTime(String text)
 {
  Date tParsed = parseIsoWithOffset(text);
  if (tParsed == null)
  {
   return null;
  }

  return formatDateTime(tParsed);
 }

 public static Date parseDateTimeMillis(String text)
 {
  return parseDateLocal(text, "yyyy-MM-dd HH:mm:ss.SSS");
 }

 /**
  * Text without an offset is read as UTC; null text throws inside the try and returns null without
  * a trace.
  */
 public static Date parseIsoMillisUtc(String text)
 {
  try
  {
   SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
   format.setTimeZone(TimeZone.getTimeZone("UTC"));
   return format.parse(text);
  }
  catch (Exception e)
  {
   return null;
  }
 }

 /**
  * Because parsing stops after the seconds, "2021-12-27T01:14:30.859Z" is also accepted and the
  * milliseconds and suffix are dropped.
  */
 public static Date parseIsoSecondsUtc(String text)
 {
  try
  {
   SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
   format.setTimeZone(TimeZone.getTimeZone("UTC"));
   return format.parse(text);
  }
  catch (Exception e)
  {
   return null;
  }
 }

 public static Date parseDateTimeSeconds(String text)
 {
  return parseDateInDefaultZone(text, "yyyy-MM-dd'T'HH:mm:ss");
 }

 /**
  * The XXX offset written in the text (for example "+00:00" or "Z") decides the instant; the UTC
  * zone on the formatter has no effect when an offset is present.
  */
 public static Date parseIsoOffset(String text)
 {
  return parseDateInUtc(text, "yyyy-MM-dd'T'HH:mm:ssXXX");
 }

 /**
  * Reads UTC and writes local time: "2021-12-27T01:14:30" in a UTC-3 default zone becomes
  * "2021-12-26 22:14:30".
  */
 public static String isoUtcToDateTime(String text)
 {
  Date tParsed = parseIsoSecondsUtc(text);
  if (tParsed == null)
  {
   return null;
  }

  return formatDateTime(tParsed);
 }

 public static String isoOffsetToDateTime(String text)
 {
  Date tParsed = parseIsoOffset(text);
  if (tParsed == null)
  {
   return null;
  }

  return formatDateTime(tParsed);
 }

 public static Date parseDateTimeDefaultZone(String text)
 {
  return parseDate(text, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getDefault());
 }

 /**
  * Only swaps the "T" form for the space form in the same zone, for example "2021-12-27T01:14:30"
  * becomes "2021-12-27 01:14:30".
  */
 public static String normalizeDateTime(String text)
 {
  Date date = parseDateTimeDefaultZone(text);
  return date == null ? null : formatDateTime(date);
 }

 public static Date parseDateTimeNoMillis(String text)
 {
  return parseDateLocal(text, "yyyy-MM-dd HH:mm:ss");
 }

 public static Date parseDateOnly(String text)
 {
  return parseDateLocal(text, "yyyy-MM-dd");
 }

 /**
  * Gives epoch milliseconds of local midnight as text; the result depends on the JVM default zone.
  */
 public static String toEpochDateText(String text)
 {
  Date date = parseDateOnly(text);
  return date == null ? null : String.valueOf(date.getTime());
 }

 public static Date parseDateMinutes(String text)
 {
  return parseDateLocal(text, "yyyy-MM-dd HH:mm");
 }

 /**
  * "27/12/2021 - 01:14" becomes "2021-12-27 01:14:00"; the spaced dash is part of the pattern and
  * must be present.
  */
 public static String brDateTimeToDateTime(String text)
 {
  Date date = parseDateLocal(text, "dd/MM/yyyy - HH:mm");
  return date == null ? null : formatDateTime(date);
 }

 /**
  * "20211227011430" becomes "27/12/2021 01:14"; a failed parse passes null on, and formatDate
  * returns null for it.
  */
 public static String compactTimestampToDateTime(String text)
 {
  return formatDateHourMinute(parseDateLocal(text, "yyyyMMddHHmmss"));
 }

 public static String compactTimestampText(String text)
 {
  return formatDateTime(parseDateLocal(text, "yyyyMMddHHmmss"));
 }

 /**
  * "2021-12-27" becomes "27/12/2021"; brDateToIsoDate below does the reverse.
  */
 public static String isoDateToBrDate(String text)
 {
  return formatDateLocal(parseDateLocal(text, "yyyy-MM-dd"), "dd/MM/yyyy");
 }

 public static String brDateToIsoDate(String text)
 {
  return formatDateLocal(parseDateLocal(text, "dd/MM/yyyy"), "yyyy-MM-dd");
 }

 public static String dateMinutesToText(String text)
 {
  return formatDateHourMinute(parseDateMinutes(text));
 }

 public static String formatDateHourMinute(Date date)
 {
  return formatDateLocal(date, "dd/MM/yyyy HH:mm");
 }

 public static String formatDateTimeSeconds(Date date)
 {
  return formatDateLocal(date, "dd/MM/yyyy HH:mm:ss");
 }

 public static String formatTimeOnly(Date date)
 {
  return formatDateLocal(date, "HH:mm:ss");
 }

 public static String nowDateTimeUtc()
 {
  return formatDateTime(new Date(System.currentTimeMillis()));
 }

 public static String nowDateTimeLocal()
 {
  return formatDateHourMinute(new Date(System.currentTimeMillis()));
 }

 public static String nowDate()
 {
  return formatDateOnly(new Date(System.currentTimeMillis()));
 }

 public static String nowDateTimeMillis()
 {
  return formatDateTimeMillis(new Date(System.currentTimeMillis()));
 }

 /**
  * DecimalFormat uses the default locale's decimal separator and its own HALF_EVEN rounding, so
  * 1234.5 prints as "R$1234.50" under a dot locale; null prints "R$0.00".
  */
 public static String formatCurrency(BigDecimal value)
 {
  return "R$" + new DecimalFormat("#0.00").format(value == null ? BigDecimal.ZERO : value);
 }

 public static String formatCurrencyFromText(String text)
 {
  // Non-numeric text throws NumberFormatException out of this method.
  return formatCurrency(text == null ? null : new BigDecimal(text));
 }

 /**
  * HALF_UP at the given scale, and toPlainString keeps exponent notation out: 2.345 at scale 2
  * gives "2.35", and 1E+3 at scale 0 gives "1000".
  */
 public static String formatDecimalScale(BigDecimal value, int scale)
 {
  if (value == null)
  {
   value = BigDecimal.ZERO;
  }

  return value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
 }

 public static String formatDecimal(BigDecimal value, int scale)
 {
  return formatDecimalScale(value, scale);
 }

 /**
  * Rounds the share to cents: 19.99 with 10 percent gives 1.9990, stored as 2.00.
  */
 public static BigDecimal percentOf(BigDecimal value, BigDecimal percent)
 {
  return value.multiply(percent.multiply(new BigDecimal("0.01")))
          .setScale(2, RoundingMode.HALF_UP);
 }

 /**
  * Text is not trimmed, so " 1" or "abc" throws NumberFormatException; only null or "" take the
  * default.
  */
 public static BigDecimal parseDecimalOrDefault(String text, BigDecimal defaultValue)
 {
  if (text == null || text.isEmpty())
  {
   return defaultValue;
  }

  return new BigDecimal(text);
 }

 public static BigDecimal parseDecimalOrZero(String text)
 {
  return parseDecimalOrDefault(text, BigDecimal.ZERO);
 }

 public static String formatDoubleText(Double value)
 {
  if (isNull(value))
  {
   return null;
  }

  return value.toString();
 }

 /**
  * BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than its
  * binary expansion.
  */
 public static BigDecimal doubleToDecimal(Double value, BigDecimal defaultValue)
 {
  return value == null ? defaultValue : BigDecimal.valueOf(value);
 }

 public static BigDecimal doubleToDecimalOrZero(Double value)
 {
  return doubleToDecimal(value, BigDecimal.ZERO);
 }

 public static BigDecimal doubleToDecimal(Double value)
 {
  return doubleToDecimalOrZero(value);
 }

 public static BigDecimal integerToDecimal(Integer value, BigDecimal defaultValue)
 {
  return value == null ? defaultValue : new BigDecimal(value);
 }

 public static BigDecimal integerToDecimalOrZero(Integer value)
 {
  return integerToDecimal(value, BigDecimal.ZERO);
 }

 public static String integerToString(Integer value, String defaultValue)
 {
  return value == null ? defaultValue : String.valueOf(value);
 }

 public static String integerToStringOrNull(Integer value)
 {
  return integerToString(value, null);
 }

 public static Double parseDoubleOrZero(String text)
 {
  return parseDecimalOrDefault(text, BigDecimal.ZERO).doubleValue();
 }

 /**
  * Whitespace-only text is not blank here, unlike isBlankText.
  */
 public static boolean isBlank(String text)
 {
  return text == null || text.isEmpty();
 }

 /**
  * Returns the first non-null argument in order; a null array or all-null arguments give null.
  */
 public static Object firstNonNull(Object... values)
 {
  if (isNull(values))
  {
   return null;
  }
  for (Object value : values)
  {
   if (!isNull(value))
   {
    return value;
   }
  }
  return null;
 }

 /**
  * Whitespace counts as content here, so "  " is returned ahead of later values.
  */
 public static String firstNonEmpty(String... values)
 {
  if (isNull(values))
  {
   return null;
  }
  for (String value : values)
  {
   if (!isEmptyText(value))
   {
    return value;
   }
  }
  return null;
 }

 /**
  * compareTo ignores scale, so 1.0 equals 1.00; neither argument may be null.
  */
 public static boolean isEqualDecimal(BigDecimal first, BigDecimal second)
 {
  return first.compareTo(second) == 0;
 }

 /**
  * Null counts as integral. 2.500 strips to 2.5 with scale 1 and gives false, while 300 strips to
  * 3E+2 with scale -2 and gives true.
  */
 public static boolean isIntegerValued(BigDecimal value)
 {
  return isNull(value) || value.stripTrailingZeros().scale() <= 0;
 }

 /**
  * Null counts as zero here and in the Double, Integer and text variants below.
  */
 public static boolean isZeroDecimal(BigDecimal value)
 {
  return value == null || value.signum() == 0;
 }

 public static boolean isZeroInteger(Integer value)
 {
  return value == null || value == 0;
 }

 public static boolean isZeroDouble(Double value)
 {
  return isZeroDecimal(doubleToDecimalOrZero(value));
 }

 public static boolean isZeroText(String text)
 {
  return isZeroDecimal(parseDecimalOrZero(text));
 }

 /**
  * Null returns true, unlike isPositiveDecimal, where null returns false.
  */
 public static boolean isPositiveInteger(Integer value)
 {
  return isNull(value) || value > 0;
 }

 public static boolean isPositiveDouble(Double value)
 {
  return isPositiveDecimal(doubleToDecimalOrZero(value));
 }

 public static boolean isPositiveDecimal(BigDecimal value)
 {
  return value != null && value.signum() > 0;
 }

 public static boolean isNegativeDouble(Double value)
 {
  return isNegativeDecimal(doubleToDecimalOrZero(value));
 }

 public static boolean isNegativeDecimal(BigDecimal value)
 {
  return value != null && value.signum() < 0;
 }

 public static BigDecimal divideScale2(BigDecimal dividend, BigDecimal divisor)
 {
  return divideSafe(dividend, divisor, 2);
 }

 /**
  * A null dividend, or a zero or null divisor, gives ZERO instead of an ArithmeticException;
  * otherwise the quotient is rounded HALF_UP to the scale.
  */
 public static BigDecimal divideSafe(BigDecimal dividend, BigDecimal divisor, int scale)
 {
  return dividend == null || isZeroDecimal(divisor) ? BigDecimal.ZERO
          : dividend.divide(divisor, scale, RoundingMode.HALF_UP);
 }

 /**
  * Unrounded: 19.99 with 10 gives 1.9990 at scale 4, where percentOf gives 2.00.
  */
 public static BigDecimal percentageAmount(BigDecimal base, BigDecimal percent)
 {
  return base.multiply(percent).multiply(new BigDecimal("0.01"));
 }

 public static boolean isBelowIntMax(BigDecimal value)
 {
  // compareTo(...) < 1 means less than or equal to the constant; null passes.
  return value == null || value.compareTo(doubleToDecimalOrZero(2.1474836479999E09)) < 1;
 }

 public static boolean isWithinLimit(BigDecimal value)
 {
  // && binds before ||, so null passes, and otherwise both the bound and a scale below 11 must
  // hold; the scale is not stripped, so 1.00000000000 (scale 11) fails.
  return value == null || value.compareTo(NumericLimits.MAX_INT_DECIMAL) < 1 && value.scale() < 11;
 }

 public static String formatTextDecimal(String text, int scale)
 {
  return formatDecimalScale(text == null ? null : new BigDecimal(text), scale);
 }

 public static String formatMoneyPlain(BigDecimal value)
 {
  return formatDecimalScale(value, 2);
 }

 public static String formatIntegerMoney(Integer value)
 {
  return formatMoneyPlain(value == null ? null : new BigDecimal(value));
 }

 public static String formatTextMoney(String text)
 {
  return formatMoneyPlain(text == null ? null : new BigDecimal(text));
 }

 /**
  * new BigDecimal(double) takes the exact binary value, so 2.675, stored slightly below, rounds to
  * "2.67".
  */
 public static String formatDoubleMoney(Double value)
 {
  return formatMoneyPlain(value == null ? null : new BigDecimal(value));
 }

 public static String formatDoubleScale(Double value, int scale)
 {
  return formatDecimalScale(value == null ? null : new BigDecimal(value), scale);
 }

 public static String resolveHost(String host, String fallback)
 {
  if (Arrays.asList("127.0.0.1", "localhost").contains(host))
  {
   host = fallback;
  }
  if (host == null)
  {
   return null;
  }
  // localIpOrDefault opens a socket on every call, so each call to this method does network work.
  if (Arrays.asList(localIpOrDefault(), "0:0:0:0:0:0:0:1", "127.0.0.1", "localhost").contains(host))
  {
   return null;
  }
  return host;
 }

 /**
  * Overflow such as "2147483648", signs in the wrong place, or surrounding spaces all return null.
  */
 public static Integer parseIntegerOrNull(String text)
 {
  try
  {
   return text == null || text.isEmpty() ? null : Integer.parseInt(text);
  }
  catch (Exception e)
  {
   return null;
  }
 }

 public static int parseIntOrZero(String text)
 {
  Integer value = parseIntegerOrNull(text);
  return isNull(value) ? 0 : value;
 }

 public static Long parseLongOrNull(String text)
 {
  try
  {
   return isEmptyText(text) ? null : Long.parseLong(text);
  }
  catch (Exception e)
  {
   return null;
  }
 }

 public static boolean isEmptyText(String text)
 {
  return text == null || text.isEmpty();
 }

 /**
  * trim removes characters up to U+0020, so other Unicode spaces count as text.
  */
 public static boolean isBlankText(String text) {
  return text == null || text.trim().isEmpty();
 }

 public static boolean isNullOrBlank(String text)
 {
  return isBlankText(text);
 }

 public static boolean isNull(Object value)
 {
  return value == null;
 }

 /**
  * Uses toString, so any object whose text is empty or whitespace counts as missing.
  */
 public static boolean isMissing(Object value)
 {
  return value == null || isBlankText(value.toString());
 }

 public static boolean isDigitsOnly(String text)
 {
  if (isEmptyText(text))
  {
   return false;
  }
  // Compares lengths after dropping non-digits: "12a" shrinks to "12" and fails; only ASCII 0-9
  // count.
  return digitsOnly(text).length() == text.length();
 }

 public static String trimToNull(String value) {
  return isBlankText(value) ? null : value.trim();
 }

 public static String defaultIfEmpty(String value, String fallback) {
  return isEmptyText(value) ? fallback : value;
 }

 // Normaliza e remove acentos (á -> a)
 public static String stripAccents(String text)
 {
  // Characters without an ASCII base are removed whole, so "ç" becomes "c" but "ß" disappears.
  return Normalizer.normalize(text, Normalizer.Form.NFD)
          .replaceAll("[^\\p{ASCII}]", "");
 }

 // Regex insensível a acento
 public static String toAccentInsensitiveRegex(String input)
 {
  // Substituir espaços por .* (wildcard para qualquer coisa)
  String pattern = input.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0").replace(" ", ".*");

  // Converter os caracteres acentuados para qualquer acentuação
  pattern = Normalizer.normalize(pattern, Normalizer.Form.NFC)
          .replaceAll("[^\\p{ASCII}]", ".");

  // Metacharacters are escaped before spaces become ".*", so the inserted wildcard is not escaped;
  // then each non-ASCII character matches any one character, and "café au" becomes "caf..*au".
  return pattern;
 }

 public static String digitsOnly(String text)
 {
  return text == null ? null : text.replaceAll("[^0-9]", "");
 }

 /**
  * The hex string is always padded to 32 characters.
  */
 public static String md5Hex(String text)
 {
  try
  {
   MessageDigest md = MessageDigest.getInstance("MD5");
   // getBytes uses the platform default charset, so non-ASCII text can hash differently on
   // machines with another charset.
   byte[] bytes = text.getBytes();
   md.update(bytes, 0, bytes.length);
   String hash = new BigInteger(1, md.digest()).toString(16);
   // BigInteger drops leading zero digits, so a digest starting with a zero nibble gives 31
   // characters; padding restores a fixed width.
   while (hash.length() < 32)
   {
    hash = "0" + hash;
   }
   return hash;
  }
  catch (NoSuchAlgorithmException e)
  {
   e.printStackTrace();
   return null;
  }
 }

 /**
  * Numeric keys lose leading zeros and signs, so "007" and "+7" both give "7"; other keys are
  * accent-stripped, lowercased and have spaces removed, so "São Paulo" gives "saopaulo".
  */
 public static String normalizeKey(String key)
 {
  if (key == null)
  {
   return null;
  }
  try
  {
   return String.valueOf(Long.parseLong(key));
  }
  catch (NumberFormatException e)
  {
   return stripAccents(key).toLowerCase().replace(" ", "");
  }
 }

 /**
  * Zero or negative counts return "".
  */
 public static String repeatString(String text, int times)
 {
  String result = "";
  for (int i = 0; i < times; i++)
  {
   result += text;
  }
  return result;
 }

 public static String repeat(String text, int times)
 {
  return repeatString(text, times);
 }

 /**
  * Valid JSON of the wrong kind, such as an array, throws IllegalStateException in getAsJsonObject
  * and is reported and turned into null like malformed text.
  */
 public static JsonObject parseJsonObject(String text)
 {
  try
  {
   if (text == null)
   {
    return null;
   }
   else
   {
    return JsonParser.parseString(text).getAsJsonObject();
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
   return null;
  }
 }

 public static JsonArray parseJsonArray(String text)
 {
  try
  {
   if (text == null)
   {
    return null;
   }
   else
   {
    return JsonParser.parseString(text).getAsJsonArray();
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
   return null;
  }
 }

 /**
  * Unlike the Gson parsers above, empty text also returns null and failures print nothing.
  */
 public static JSONObject parseOrgJsonObject(String text)
 {
  try
  {
   if (isEmptyText(text))
   {
    return null;
   }
   else
   {
    return new JSONObject(text);
   }
  }
  catch (Exception e)
  {
   return null;
  }
 }

 public static JSONArray parseOrgJsonArray(String text)
 {
  try
  {
   if (isEmptyText(text))
   {
    return null;
   }
   else
   {
    return new JSONArray(text);
   }
  }
  catch (Exception e)
  {
   return null;
  }
 }

 /**
  * Empty or null text gives 0.00, but non-numeric text throws, because only null and empty are
  * caught.
  */
 public static BigDecimal parseRoundedAmount(String text)
 {
  return roundToCents(parseDecimalOrZero(text));
 }

 public static BigDecimal roundToCents(BigDecimal value)
 {
  if (value == null)
  {
   return null;
  }
  return value.setScale(2, RoundingMode.HALF_UP);
 }

 public static BigDecimal roundMoney(BigDecimal value)
 {
  return roundToCents(value);
 }

 /**
  * "12.345" rounds to 12.35 and prints as "12,35"; null or "" prints "0,00".
  */
 public static String formatAmountComma(String text)
 {
  return (text == null || text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text)).setScale(2, RoundingMode.HALF_UP).toPlainString().replace(".", ",");
 }

 /**
  * Double.toString can yield exponent form such as "1.0E7", which BigDecimal accepts, giving
  * "R$10000000,00".
  */
 public static String formatDoubleCurrency(Double value)
 {
  return formatCurrencyText(value == null ? null : value.toString());
 }

 public static String formatCurrencyText(String text)
 {
  return "R$" + formatAmountComma(text);
 }

 /**
  * Multiplies by 1000 by appending text, so "1640567670" becomes 1640567670000 ms, then formats in
  * the default zone; decimals such as "1.5" fail to parse and return "".
  */
 public static String timestampMillisToText(String timestampSeconds)
 {
  try
  {
   long timestamp = Long.parseLong(timestampSeconds + "000");
   Timestamp date = new Timestamp(timestamp);
   Date date2 = new Date(date.getTime());
   SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
   format.setLenient(false);
   return format.format(date2);
  }
  catch (Exception e)
  {
   e.printStackTrace();
   return "";
  }
 }

 /**
  * Same value as System.currentTimeMillis(); the Date wrapper adds nothing.
  */
 public static long nowMillis()
 {
  return new Date(System.currentTimeMillis()).getTime();
 }

 public static boolean hasText(String text)
 {
  return text != null && !text.isEmpty();
 }

 public static boolean isNonZeroDecimal(BigDecimal value)
 {
  return value != null && value.signum() != 0;
 }

 /**
  * Non-numeric text throws NumberFormatException; only null and "" return false quietly.
  */
 public static boolean isNonZeroText(String text)
 {
  return hasText(text) && isNonZeroDecimal(new BigDecimal(text));
 }

 /**
  * Java's \w is ASCII-only by default, so after NFD splits "á" into "a" plus a combining mark, the
  * mark is removed as a non-word character.
  */
 public static String slugify(String text)
 {
  // Substitui espaços por traços
  var slug = text.replaceAll("\\s", "-");

  // Normaliza para decompor os acentos (NFD)
  slug = Normalizer.normalize(slug, Normalizer.Form.NFD);

  // Remove caracteres que não sejam letras, números, traços ou underscores
  slug = Pattern.compile("[^\\w-]")
          .matcher(slug)
          .replaceAll("");

  // Remove traços iniciais e finais
  slug = Pattern.compile("(^-|-$)")
          .matcher(slug)
          .replaceAll("");

  // Substitui underscores por traços
  slug = slug.replace("_", "-");

  // Converte para minúsculas
  slug = slug.toLowerCase(Locale.ENGLISH);

  // Trimming removes one dash at each end and runs before underscores turn into dashes: "Olá
  // Mundo" gives "ola-mundo".
  return slug;
 }

 /**
  * Without nulls, ReflectiveSerializer is used with the annotation in its include set; with nulls,
  * a Gson instance built below is used.
  */
 public static String toJsonIncludingAnnotated(Class<? extends Annotation> annotation, Object object, boolean nullValues)
 {
  if (!nullValues)
  {
   ReflectiveSerializer serial = new ReflectiveSerializer();
   serial.getIncludeAnnotations().add(annotation);
   return serial.toJson(object).toString();
  }

  return gsonIncludingAnnotated(annotation, nullValues).toJson(object);
 }

 /**
  * Returns a new Gson each call; serializeNulls is set only on request.
  */
 public static Gson gsonIncludingAnnotated(Class<? extends Annotation> annotation, boolean nullValues)
 {
  GsonBuilder builder = new GsonBuilder();
  if (nullValues)
  {
   builder.serializeNulls();
  }

  return builder
          .addSerializationExclusionStrategy(new ExclusionStrategy() {
           @Override
           public boolean shouldSkipField(FieldAttributes f)
           {
            // Fields without the annotation are skipped; Gson checks this for every field it
            // reaches, nested objects included.
            return f.getAnnotation(annotation) == null;
           }

           @Override
           public boolean shouldSkipClass(Class<?> clazz)
           {
            // No whole class is skipped, so filtering happens only field by field.
            return false;
           }
          }).create();
 }

 /**
  * Mirror of toJsonIncludingAnnotated: the annotation marks fields to leave out.
  */
 public static String toJsonExcludingAnnotated(Class<? extends Annotation> annotation, Object object, boolean nullValues)
 {
  if (!nullValues)
  {
   ReflectiveSerializer serial = new ReflectiveSerializer();
   serial.getExcludeAnnotations().add(annotation);
   return serial.toJson(object).toString();
  }

  return gsonExcludingAnnotated(annotation, nullValues).toJson(object);
 }

 public static Gson gsonExcludingAnnotated(Class<? extends Annotation> annotation, boolean nullValues)
 {
  GsonBuilder builder = new GsonBuilder();
  if (nullValues)
  {
   builder.serializeNulls();
  }

  return builder
          .addSerializationExclusionStrategy(new ExclusionStrategy() {
           @Override
           public boolean shouldSkipField(FieldAttributes f)
           {
            return f.getAnnotation(annotation) != null;
           }

           @Override
           public boolean shouldSkipClass(Class<?> clazz)
           {
            return false;
           }
          }).create();
 }

 /**
  * With nulls, the shared JsonUtils.gsonSerializeNulls instance is used; without nulls,
  * ExportedField becomes the include annotation.
  */
 public static String toJsonDefault(Object object, boolean nullValues)
 {
  if (nullValues)
  {
   return JsonUtils.gsonSerializeNulls.toJson(object);
  }

  return toJsonIncludingAnnotated(ExportedField.class, object, nullValues);
 }

 /**
  * With nulls, the shared JsonUtils.gsonExcludingTransientAlt instance is used; without nulls,
  * TransientField fields are excluded.
  */
 public static String toJsonAlternate(Object object, boolean nullValues)
 {
  if (nullValues)
  {
   return JsonUtils.gsonExcludingTransientAlt.toJson(object);
  }

  return toJsonExcludingAnnotated(TransientField.class, object, nullValues);
 }

 public static String formatCep(String zipCode)
 {
  try
  {
   MaskFormatter cep = new MaskFormatter("#####-###");
   // Input is digits only and the mask inserts the literals: "01310100" gives "01310-100", while
   // "01310-100" puts '-' in a digit slot and yields null.
   cep.setValueContainsLiteralCharacters(false);
   return cep.valueToString(zipCode);
  }
  catch (ParseException e)
  {
   return null;
  }
 }

 public static String formatCpf(String cpf)
 {
  try
  {
   // Same digit-only rule: "12345678901" gives "123.456.789-01".
   MaskFormatter CPF = new MaskFormatter("###.###.###-##");
   CPF.setValueContainsLiteralCharacters(false);
   return CPF.valueToString(cpf);
  }
  catch (ParseException e)
  {
   return null;
  }
 }

 public static String formatCnpj(String cnpj)
 {
  try
  {
   // "12345678000195" gives "12.345.678/0001-95".
   MaskFormatter CNPJ = new MaskFormatter("##.###.###/####-##");
   CNPJ.setValueContainsLiteralCharacters(false);
   return CNPJ.valueToString(cnpj);
  }
  catch (ParseException e)
  {
   return null;
  }
 }

 /**
  * Null or empty input gives "", not null.
  */
 public static String formatPhone(String phone, boolean respectError)
 {
  if (isEmptyText(phone))
  {
   return "";
  }

  String FONE_8_DIGITOS = "(##) ####-####";
  String FONE_9_DIGITOS = "(##) #####-####";
  String FONE_0800 = "#### ### ####";

  String format = FONE_8_DIGITOS;
  // Eleven characters select the nine-digit mask: "11987654321" gives "(11) 98765-4321"; other
  // lengths keep the eight-digit mask.
  if (phone.length() == 11)
  {
   format = FONE_9_DIGITOS;
  }

  // Checked after the length test, so the 0800 mask wins: "08001234567" gives "0800 123 4567".
  if (phone.startsWith("0800"))
  {
   format = FONE_0800;
  }

  try
  {
   MaskFormatter fone = new MaskFormatter(format);
   fone.setValueContainsLiteralCharacters(false);
   return fone.valueToString(phone);
  }
  catch (ParseException e)
  {
   // With respectError the unformatted input is returned instead of null.
   return respectError ? phone : null;
  }
 }

 /**
  * Number, district and complement are written only when a street exists. Street "Rua A", number
  * "10", city "Recife", state "PE", CEP "50000000" gives "Rua A, 10\nRecife/PE - 50000-000".
  */
 public static String formatAddress(Address address)
 {
  String text = "";

  if (address.getStreet() != null && !address.getStreet().isEmpty())
  {
   text = text + address.getStreet();

   if (address.getNumber() != null && !address.getNumber().isEmpty())
   {
    text = text + ", " + address.getNumber();
   }

   if (address.getDistrict() != null && !address.getDistrict().isEmpty())
   {
    text = text + " - " + address.getDistrict();
   }

   if (address.getComplement() != null && !address.getComplement().isEmpty())
   {
    text = text + " - " + address.getComplement();
   }
  }

  // City starts a new line only if street text came before it.
  if (address.getCity() != null && !address.getCity().isEmpty())
  {
   if (!text.equals(""))
   {
    text = text + "\n";
   }
   text = text + address.getCity();

   if (address.getFederativeUnitAbb() != null && !address.getFederativeUnitAbb().isEmpty())
   {
    text = text + "/" + address.getFederativeUnitAbb();
   }
  }

  if (address.getZipCode() != null && !address.getZipCode().isEmpty())
  {
   if (!text.equals(""))
   {
    text = text + " - ";
   }
   text = text + formatCep(address.getZipCode());
  }

  return text;
 }

 /**
  * Returns false when checkpw throws, for example on a malformed hash.
  */
 public static boolean checkBcryptPassword(String rawPassword, String hashedPassword)
 {
  try
  {
   if (hashedPassword != null)
   {
    // Hashes marked $2y$ are relabelled $2a$; both markers denote the same bcrypt computation, so
    // the check result is unchanged.
    return BCrypt.checkpw(rawPassword, hashedPassword.replaceFirst("^\\$2y\\$", "\\$2a\\$"));
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
   return false;
  }

  // With no stored hash, a match is reported only when the raw password is also null.
  return rawPassword == null;
 }

 /**
  * Throws ValidationException when ApiClient reports no connection, so callers stop before
  * cloud-dependent work.
  */
 public static void requireCloudConnection() throws ValidationException
 {
  if (!ApiClient.isConnected())
  {
   throw new ValidationException("Servidor sem conexão com a nuvem.");
  }
 }

 public static String encodeBase64(byte[] data)
 {
  return Base64.getEncoder().encodeToString(data);
 }

 /**
  * Invalid Base64 throws IllegalArgumentException.
  */
 public static byte[] decodeBase64(String data)
 {
  return Base64.getDecoder().decode(data);
 }

 public static String imageToBase64Bmp(BufferedImage image)
 {
  try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
  {
   ImageIO.write(image, "BMP", baos);
   byte[] imageBytes = baos.toByteArray();
   return Base64.getEncoder().encodeToString(imageBytes);
  }
  catch (IOException e)
  {
   // IOException is wrapped in an unchecked exception, so callers need no throws clause.
   throw new RuntimeException("Erro ao converter imagem para Base64", e);
  }
 }

 /**
  * Trims before measuring, so "  abc  " with limit 2 gives "ab"; null and "" come back unchanged;
  * maxLength must not be negative.
  */
 public static String truncateText(String text, int maxLength)
 {
  if (isEmptyText(text))
  {
   return text;
  }

  String name = text.trim();

  if (name.length() > maxLength)
  {
   name = name.substring(0, maxLength);
  }

  return name;
 }

 public static String randomUuid()
 {
  return UUID.randomUUID().toString();
 }

 /**
  * An interrupt ends the sleep early and is not propagated to the caller.
  */
 public static void sleepMillis(long millis)
 {
  try
  {
   Thread.sleep(millis);
  }
  catch (Exception e)
  {
  }
 }

 public static void sleepSeconds(long seconds)
 {
  // seconds is long, so the product is computed in long arithmetic.
  sleepMillis(1000 * seconds);
 }

 public static void sleepMinutes(long minutes)
 {
  sleepMillis(60000 * minutes);
 }

 /**
  * Builds new Product lines from the sale items and combos, then, unless discount, delivery fee
  * and service fee are all zero, assigns each line a share of them, adds rounding remainders back,
  * and with separarUnidades splits lines so unit prices fit two decimals. The total, fee and
  * discount amounts must be non-null once any of them is non-zero.
  */
 public static List<Product> allocateItemTotals(List<? extends SaleItem> itemsDefault, List<Combo> combos, boolean agruparCombos, boolean separarUnidades, BigDecimal totalItensDefault, BigDecimal descontos, BigDecimal taxaDelivery, BigDecimal taxaGarcom, BigDecimal totalParaTaxaGarcom)
 {
  List<Product> items = new ArrayList<>();
  // Each item is rebuilt as a new Product from its JSON form, so the setters below act on these
  // new objects.
  itemsDefault.forEach(item -> items.add(new Product().fromJson2(item.toJson4())));

  if (!agruparCombos)
  {
   combos.forEach(combo -> {
    // intValue truncates, so a combo quantity of "2.5" repeats its items twice.
    var qty = parseDecimalOrZero(combo.getQuantity()).intValue();
    for (int i = 0; i < qty; i++)
    {
     combo.getItems().forEach(item -> {
      // This sets a value on the caller's combo items before they are copied into the result list.
      item.setChargeAdditionalsFrom(combo.getChargeAdditionalsFrom());
      items.add(new Product().fromJson2(item.toJson4()));
     });
    }
   });
  }
  else
  {
   combos.forEach(combo -> {
    // When combos are grouped, each combo becomes one line.
    items.add(new Product().fromJson2(combo.toJson4()));
   });
  }

  // Nothing to distribute, so the rebuilt lines are returned as they are.
  if (isZeroDecimal(descontos) && isZeroDecimal(taxaDelivery) && isZeroDecimal(taxaGarcom))
  {
   return items;
  }

  BigDecimal totalTaxaEntregaNF = BigDecimal.ZERO;
  BigDecimal totalGorjetaNF = BigDecimal.ZERO;
  BigDecimal totalDescontosNF = BigDecimal.ZERO;

  // Total de itens
  BigDecimal totalItens = totalItensDefault.add(descontos).subtract(taxaDelivery).subtract(taxaGarcom);

  // totalItens recovers the gross item value: a net of 105 with discount 10, delivery 5 and
  // service 10 gives 105 + 10 - 5 - 10 = 100. When it is zero but the net is not, value-based
  // shares are impossible, so shares follow quantities.
  if (isZeroDecimal(totalItens) && !isZeroDecimal(totalItensDefault))
  {

   BigDecimal quantidades = BigDecimal.ZERO;

   for (SaleItem item : itemsDefault)
   {
    // Quantities are summed from the original items, not from the expanded combo lines.
    quantidades = quantidades.add(parseDecimalOrZero(item.getQuantity()));
   }

   for (SaleItem item : items)
   {

    // Proporção da quantidade do item
    BigDecimal quantidadePct = divideScale2(parseDecimalOrZero(item.getQuantity()), quantidades);

    // Taxa de entrega
    BigDecimal totalTaxaEntregaNFNova = taxaDelivery.multiply(quantidadePct).setScale(2, RoundingMode.HALF_UP);
    // Quantity shares are two-decimal: quantities 1 and 2 of 3 give 0.33 and 0.67, so a delivery
    // fee of 10 gives 3.30 and 6.70.
    item.setDeliveryFee(totalTaxaEntregaNFNova.doubleValue());
    totalTaxaEntregaNF = totalTaxaEntregaNF.add(totalTaxaEntregaNFNova);

    // Taxa de serviço
    if (item.hasServiceFee())
    {
     // Only lines that take the service fee receive a share of it.
     BigDecimal totalGorjetaNFNova = taxaGarcom.multiply(quantidadePct).setScale(2, RoundingMode.HALF_UP);
     item.setServiceFee(totalGorjetaNFNova.doubleValue());
     totalGorjetaNF = totalGorjetaNF.add(totalGorjetaNFNova);
    }

    // Desconto
    BigDecimal desquantidades = descontos.multiply(quantidadePct).setScale(2, RoundingMode.HALF_UP);
    // The discount share goes to every line, including lines without the service fee.
    item.setDiscount(desquantidades.doubleValue());
    totalDescontosNF = totalDescontosNF.add(desquantidades);
   }
  }
  else
  {

   // Calcular pct de cada item sobre o total
   BigDecimal taxaDeliveryPct = divideScale2(taxaDelivery, totalItens);
   // Rates are rounded to two decimals, so 7 over 300 gives 0.02, not 0.0233; the gap is added
   // back in the reconciliation passes below.
   BigDecimal descontosPct = divideScale2(descontos, totalItens);
   BigDecimal taxaGarcomPct = divideScale2(taxaGarcom, totalItens);
   // A separate base for the service fee, when given, replaces the items total as the rate's
   // denominator.
   if (isNonZeroDecimal(totalParaTaxaGarcom))
   {
    taxaGarcomPct = divideScale2(taxaGarcom, totalParaTaxaGarcom);
   }

   // Ajustar pct dos itens
   for (SaleItem item : items)
   {
    // Item totals of 200 and 100 with a delivery fee of 7 give 4.00 and 2.00, leaving 1.00 to
    // reconcile.
    BigDecimal vTotal = parseDecimalOrZero(item.getTotal());

    // Taxa de entrega
    BigDecimal totalTaxaEntregaNFNova = vTotal.multiply(taxaDeliveryPct).setScale(2, RoundingMode.HALF_UP);
    item.setDeliveryFee(totalTaxaEntregaNFNova.doubleValue());
    totalTaxaEntregaNF = totalTaxaEntregaNF.add(totalTaxaEntregaNFNova);

    // Taxa de serviço
    BigDecimal totalGorjetaNFNova = BigDecimal.ZERO;
    // Lines without the service fee keep a zero share, which still counts in the discount cap
    // below.
    if (item.hasServiceFee())
    {
     totalGorjetaNFNova = vTotal.multiply(taxaGarcomPct).setScale(2, RoundingMode.HALF_UP);
     item.setServiceFee(totalGorjetaNFNova.doubleValue());
     totalGorjetaNF = totalGorjetaNF.add(totalGorjetaNFNova);
    }

    // Desconto
    BigDecimal descontosNova = vTotal.multiply(descontosPct).setScale(2, RoundingMode.HALF_UP);
    // A zero discount share is not written, and the line keeps whatever discount its copy already
    // had.
    if (!isZeroDecimal(descontosNova))
    {
     BigDecimal valor = vTotal.add(totalTaxaEntregaNFNova).add(totalGorjetaNFNova);
     if (!isZeroDecimal(valor))
     {
      // The discount is capped at the line value plus its fees, so the line does not go negative.
      if (valor.subtract(descontosNova).signum() < 0)
      {
       descontosNova = valor;
      }

      item.setDiscount(descontosNova.doubleValue());
      totalDescontosNF = totalDescontosNF.add(descontosNova);
     }
    }
   }
  }

  // Conferência

  // Taxa de entrega
  if (!isEqualDecimal(taxaDelivery, totalTaxaEntregaNF))
  {
   // Walks lines in order, adding the remaining gap to each; in the 7-over-300 example the first
   // line goes from 4.00 to 5.00 and the next pass stops.
   for (SaleItem item : items)
   {
    BigDecimal distribuidas = taxaDelivery.subtract(totalTaxaEntregaNF);
    if (isZeroDecimal(distribuidas))
    {
     break;
    }

    BigDecimal atual = doubleToDecimalOrZero(item.getDeliveryFee());
    BigDecimal novo = atual.add(distribuidas);
    // A negative remainder that would push this line below zero zeroes it and takes only its old
    // fee off the running total; the rest moves on to the next line.
    if (isNegativeDecimal(atual.add(distribuidas)))
    {
     totalTaxaEntregaNF = totalTaxaEntregaNF.subtract(atual);
     novo = BigDecimal.ZERO;
    }
    else
    {
     totalTaxaEntregaNF = totalTaxaEntregaNF.add(distribuidas);
    }
    item.setDeliveryFee(novo.doubleValue());
   }
  }

  // Taxa de serviço
  if (!isEqualDecimal(taxaGarcom, totalGorjetaNF))
  {
   // Each pass targets the first line that takes the service fee and has a non-zero total, or
   // index 0 when none does, so the whole gap lands on that one line.
   for (SaleItem item : items)
   {

    // Procura o primeiro item que tenha taxa de serviço
    int itemIndex = 0;
    for (int i = 0; i < items.size(); i++)
    {
     if (items.get(i).hasServiceFee() && isNonZeroText(items.get(i).getTotal()))
     {
      itemIndex = i;
      break;
     }
    }

    // Recomputed each pass, so the loop exits once the running total matches.
    BigDecimal distribuidas = taxaGarcom.subtract(totalGorjetaNF);
    if (isZeroDecimal(distribuidas))
    {
     break;
    }

    BigDecimal atual = doubleToDecimalOrZero(items.get(itemIndex).getServiceFee());
    BigDecimal novo = atual.add(distribuidas);
    if (isNegativeDecimal(atual.add(distribuidas)))
    {
     totalGorjetaNF = totalGorjetaNF.subtract(atual);
     novo = BigDecimal.ZERO;
    }
    else
    {
     totalGorjetaNF = totalGorjetaNF.add(distribuidas);
    }
    items.get(itemIndex).setServiceFee(novo.doubleValue());
   }
  }

  // A gap can remain when the pass above zeroed a fee; this adjusts the same first qualifying line
  // once more.
  if (!isEqualDecimal(taxaGarcom, totalGorjetaNF))
  {

   // Procura o primeiro item que tenha taxa de serviço
   int itemIndex = 0;
   for (int i = 0; i < items.size(); i++)
   {
    if (items.get(i).hasServiceFee() && isNonZeroText(items.get(i).getTotal()))
    {
     itemIndex = i;
     break;
    }
   }

   SaleItem item = items.get(itemIndex);
   BigDecimal vTotalNFNova = parseDecimalOrZero(item.getTotal());
   vTotalNFNova = vTotalNFNova.add(doubleToDecimalOrZero(item.getDeliveryFee()));
   vTotalNFNova = vTotalNFNova.add(doubleToDecimalOrZero(item.getServiceFee())); // Serviço
   vTotalNFNova = vTotalNFNova.subtract(doubleToDecimalOrZero(item.getDiscount()));

   BigDecimal distribuidas = taxaGarcom.subtract(totalGorjetaNF);
   // When the line's net value minus the gap is below zero, the net value is added to the gap
   // before it is applied.
   if (vTotalNFNova.subtract(distribuidas).signum() < 0)
   {
    distribuidas = distribuidas.add(vTotalNFNova);
   }
   item.setServiceFee(doubleToDecimalOrZero(item.getServiceFee()).add(distribuidas).doubleValue());
  }

  // Desconto
  if (!isEqualDecimal(descontos, totalDescontosNF))
  {
   // Walks lines in order, adding the remaining discount to each within the line's value, so any
   // excess flows to later lines.
   for (SaleItem item : items)
   {
    BigDecimal distribuidos = descontos.subtract(totalDescontosNF);
    if (isZeroDecimal(distribuidos))
    {
     break;
    }
    BigDecimal atual = doubleToDecimalOrZero(item.getDiscount());
    BigDecimal vTotalNFNova = parseDecimalOrZero(item.getTotal());
    vTotalNFNova = vTotalNFNova.add(doubleToDecimalOrZero(item.getDeliveryFee()));
    vTotalNFNova = vTotalNFNova.add(doubleToDecimalOrZero(item.getServiceFee()));
    // The cap subtracts the line's deduction rather than its discount.
    vTotalNFNova = vTotalNFNova.subtract(doubleToDecimalOrZero(item.getDeduction()));
    if (vTotalNFNova.subtract(distribuidos).signum() < 0)
    {
     distribuidos = vTotalNFNova;
    }
    BigDecimal novo = atual.add(distribuidos);
    // A negative result clears this line's discount and takes only what it had off the running
    // total.
    if (isNegativeDecimal(novo))
    {
     distribuidos = atual.negate();
     novo = BigDecimal.ZERO;
    }
    item.setDiscount(novo.doubleValue());
    totalDescontosNF = totalDescontosNF.add(distribuidos);
   }
  }

  // Without unit splitting, fees and discounts stay as separate fields on each line.
  if (!separarUnidades)
  {
   return items;
  }

  // Dividir em itens unitários
  for (int i = 0; i < items.size(); i++)
  {

   // Fees and discount are folded into the line value, and the three fields are cleared below.
   BigDecimal valor = parseDecimalOrZero(items.get(i).getTotal());
   valor = valor.add(doubleToDecimalOrZero(items.get(i).getDeliveryFee()));
   valor = valor.add(doubleToDecimalOrZero(items.get(i).getServiceFee()));
   valor = valor.subtract(doubleToDecimalOrZero(items.get(i).getDiscount()));
   BigDecimal quantidade = parseDecimalOrZero(items.get(i).getQuantity());
   // A zero quantity gives a unit price of zero through divideSafe instead of a division error.
   BigDecimal valorUnitario = divideSafe(valor, quantidade, 3);
   BigDecimal quantidadeAtual = quantidade.subtract(BigDecimal.ONE);

   items.get(i).setDeliveryFee(0.0);
   items.get(i).setServiceFee(0.0);
   items.get(i).setDiscount(0.0);

   // Item unitário
   if (isEqualDecimal(valorUnitario.setScale(2, RoundingMode.HALF_UP), valorUnitario))
   {
    // A unit price with no third decimal keeps the line as one entry: 10.00 over 2 gives 5.000,
    // which equals 5.00.
    items.get(i).setUnitPrice(formatMoneyPlain(valorUnitario));
    items.get(i).setTotal(formatMoneyPlain(valor));
    continue;
   }

   // Ajustar item atual
   BigDecimal valorUnitarioAtual = valorUnitario.setScale(2, RoundingMode.HALF_UP);
   // Otherwise one unit is split off: 10.00 over 3 gives 3.333, so this line becomes 2 at 3.33 =
   // 6.66.
   items.get(i).setQuantity(quantidadeAtual.toPlainString());
   items.get(i).setUnitPrice(formatMoneyPlain(valorUnitarioAtual));
   items.get(i).setTotal(formatMoneyPlain(valorUnitarioAtual.multiply(quantidadeAtual)));

   // Diferença a lançar em um novo item
   BigDecimal diferenca = valor.subtract(valorUnitarioAtual.multiply(quantidadeAtual));

   // Novo item com a diferença
   Product itemAnterior = new Product().fromJson2(items.get(i).toJson4());
   // The split-off copy gets "1" appended to non-empty codes, so it can be told apart from its
   // source line.
   if (!FormatUtils.isNull(itemAnterior.getCode()) && !itemAnterior.getCode().isEmpty())
   {
    itemAnterior.setCode(itemAnterior.getCode() + "1");
   }
   if (!FormatUtils.isNull(itemAnterior.getExternalCode()) && !itemAnterior.getExternalCode().isEmpty())
   {
    itemAnterior.setExternalCode(itemAnterior.getExternalCode() + "1");
   }
   // The leftover goes to a one-unit line: 10.00 - 6.66 = 3.34, so the two lines still sum to
   // 10.00.
   itemAnterior.setQuantity("1");
   itemAnterior.setUnitPrice(formatMoneyPlain(diferenca));
   itemAnterior.setTotal(itemAnterior.getUnitPrice());
   // Appended lines are visited later by this loop; with quantity 1 and a two-decimal total they
   // normally take the single-entry path.
   items.add(itemAnterior);
  }

  return items;
 }
}
