/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads duration strings such as "1w 2d 3h" into seconds. */
public final class DurationUtils {
    private static final Pattern PART = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*([^\\d\\s.,+-]*)");

    private DurationUtils() {
    }

    /**
     * Parses a duration made of parts "&lt;number&gt;&lt;unit&gt;" separated by optional white space,
     * e.g. "1w 2d", "3h30min" or "1.5d". Units are the keys of tokenMap (case-insensitive); a
     * number without a unit is in defaultUnit. A leading "-" negates the whole duration. Days and
     * weeks last secondsPerDay and secondsPerWeek seconds; a month lasts 30 such days. Fractions
     * are rounded to whole seconds.
     *
     * @throws InvalidDurationException if the string is blank, has an unknown unit or anything
     *                                  else that is not a part
     */
    public static long getDurationSeconds(String durationString, long secondsPerDay, long secondsPerWeek,
                                          DateUtils.Duration defaultUnit, Locale locale,
                                          Map<String, DateUtils.Duration> tokenMap)
            throws InvalidDurationException {
        if (durationString == null || durationString.trim().isEmpty()) {
            throw new InvalidDurationException("Empty duration");
        }
        Locale lowerCaseLocale = locale == null ? Locale.ROOT : locale;
        String text = durationString.trim().toLowerCase(lowerCaseLocale);
        boolean negative = false;
        if (text.startsWith("-")) {
            negative = true;
            text = text.substring(1).trim();
        }
        if (text.isEmpty()) {
            throw new InvalidDurationException("Invalid duration: " + durationString);
        }

        Matcher matcher = PART.matcher(text);
        int position = 0;
        BigDecimal total = BigDecimal.ZERO;
        while (position < text.length()) {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
            if (position == text.length()) {
                break;
            }
            matcher.region(position, text.length());
            if (!matcher.lookingAt()) {
                throw new InvalidDurationException("Invalid duration: " + durationString);
            }
            BigDecimal amount = new BigDecimal(matcher.group(1).replace(',', '.'));
            DateUtils.Duration unit = unitFor(matcher.group(2), defaultUnit, tokenMap, lowerCaseLocale);
            if (unit == null) {
                throw new InvalidDurationException("Invalid duration unit '" + matcher.group(2) + "' in: " + durationString);
            }
            total = total.add(amount.multiply(BigDecimal.valueOf(unit.getModifiedSeconds(secondsPerDay, secondsPerWeek))));
            position = matcher.end();
        }

        long seconds;
        try {
            seconds = total.setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (ArithmeticException e) {
            throw new InvalidDurationException("Duration too long: " + durationString, e);
        }
        return negative ? -seconds : seconds;
    }

    private static DateUtils.Duration unitFor(String token, DateUtils.Duration defaultUnit,
                                              Map<String, DateUtils.Duration> tokenMap, Locale locale) {
        if (token.isEmpty()) {
            return defaultUnit;
        }
        if (tokenMap == null) {
            return null;
        }
        DateUtils.Duration unit = tokenMap.get(token);
        if (unit != null) {
            return unit;
        }
        for (Map.Entry<String, DateUtils.Duration> entry : tokenMap.entrySet()) {
            if (entry.getKey() != null && entry.getKey().toLowerCase(locale).equals(token)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
