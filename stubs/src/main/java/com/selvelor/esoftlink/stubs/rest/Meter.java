/*
 * Stand-in for the app's REST server, which can't be had here: the meter side of a subscription.
 * Energy, cost, live power and the usage breakdown are computed from the subscription's state
 * (its hourly power profile in "meter", its price calendar in "periods", its usage periods) and
 * the clock, in the seed's time zone.
 */
package com.selvelor.esoftlink.stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

final class Meter {

    /** The app's date form for these replies, e.g. 2026-12-14T09:30:00+0100. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private final JsonObject subscription;
    private final JsonObject meter;
    private final JsonArray gridCo2;
    private final ZoneId zone;

    /** gridCo2: the grid's CO2 intensity in g/kWh for each hour of the day. */
    Meter(JsonObject subscription, JsonArray gridCo2, ZoneId zone) {
        this.subscription = subscription;
        this.meter = subscription.getAsJsonObject("meter");
        this.gridCo2 = gridCo2;
        this.zone = zone;
    }

    /**
     * From and to of a consumption period: sod today so far, fday the whole of yesterday, sow, som
     * and soy this week, month and year so far; null for an unknown code.
     */
    ZonedDateTime[] period(String code, ZonedDateTime now) {
        ZonedDateTime today = now.truncatedTo(ChronoUnit.DAYS);
        switch (code == null ? "" : code) {
            case "sod": return new ZonedDateTime[]{today, now};
            case "fday": return new ZonedDateTime[]{today.minusDays(1), today};
            case "sow": return new ZonedDateTime[]{today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), now};
            case "som": return new ZonedDateTime[]{today.withDayOfMonth(1), now};
            case "soy": return new ZonedDateTime[]{today.withDayOfYear(1), now};
            default: return null;
        }
    }

    /** Mean power in W at a time: the hourly profile, linear between hours. */
    double powerAt(ZonedDateTime t) {
        JsonArray hourly = meter.getAsJsonArray("hourlyPowerW");
        int h = t.getHour();
        double p0 = hourly.get(h).getAsDouble();
        double p1 = hourly.get((h + 1) % 24).getAsDouble();
        return p0 + (p1 - p0) * (t.getMinute() * 60 + t.getSecond()) / 3600.0;
    }

    /** Energy in Wh, cost in euros and CO2 in g between two times, counted from the key's pairing on. */
    double[] energyAndCost(ZonedDateTime from, ZonedDateTime to) {
        double[] used = new double[3];
        eachSlot(from, to, (start, hours, wh, pricing, gramsPerKwh) -> {
            used[0] += wh;
            used[1] += wh / 1000.0 * (pricing != null ? pricing.get("cost").getAsDouble() : basicKwhPrice());
            used[2] += wh / 1000.0 * gramsPerKwh;
        });
        return used;
    }

    /** A metered slot: its start, length in hours, energy in Wh, pricing (null: the basic price), grid g CO2/kWh. */
    interface Slot {
        void take(ZonedDateTime start, double hours, double wh, JsonObject pricing, double gramsPerKwh);
    }

    /** Walks the time between two times in half-hour slots, counted from the key's pairing on. */
    void eachSlot(ZonedDateTime from, ZonedDateTime to, Slot slot) {
        ZonedDateTime t = from.withZoneSameInstant(zone);
        // A key never paired has measured nothing.
        ZonedDateTime paired = subscription.has("pairingDate")
                ? ZonedDateTime.parse(subscription.get("pairingDate").getAsString(), DATE).withZoneSameInstant(zone) : to;
        if (paired.isAfter(t)) t = paired;
        JsonArray hourly = meter.getAsJsonArray("hourlyPowerW");
        JsonObject dayProfile = null;
        int day = -1;
        while (t.isBefore(to)) {
            if (t.getDayOfYear() != day) {
                day = t.getDayOfYear();
                dayProfile = dayProfile(t);
            }
            ZonedDateTime next = t.truncatedTo(ChronoUnit.HOURS).plusMinutes(t.getMinute() < 30 ? 30 : 60);
            if (next.isAfter(to)) next = to;
            double hours = Duration.between(t, next).getSeconds() / 3600.0;
            slot.take(t, hours, hourly.get(t.getHour()).getAsDouble() * hours, pricing(dayProfile, t.toLocalTime()),
                    gridCo2.get(t.getHour()).getAsDouble());
            t = next;
        }
    }

    double basicKwhPrice() {
        return meter.get("basicKwhPrice").getAsDouble();
    }

    /** The day profile of the price calendar for a day: a special day first, else the week profile. */
    private JsonObject dayProfile(ZonedDateTime t) {
        JsonObject calendar = subscription.getAsJsonObject("periods");
        if (calendar == null) return null;
        for (JsonElement e : calendar.getAsJsonArray("daySpecials")) {
            JsonObject special = e.getAsJsonObject();
            int year = special.get("year").getAsInt();
            if (special.get("day").getAsInt() == t.getDayOfMonth() && special.get("month").getAsInt() == t.getMonthValue()
                    && (year == 0 || year == t.getYear())) {
                return special.getAsJsonObject("dayProfile");
            }
        }
        for (JsonElement e : calendar.getAsJsonArray("periods")) {
            JsonObject period = e.getAsJsonObject();
            if (!t.isBefore(ZonedDateTime.parse(period.get("start").getAsString(), DATE))
                    && t.isBefore(ZonedDateTime.parse(period.get("end").getAsString(), DATE))) {
                return period.getAsJsonObject("weekProfile").getAsJsonObject(t.getDayOfWeek().name().toLowerCase(Locale.ROOT));
            }
        }
        return null;
    }

    /** The pricing (code, color, cost) in force at a time of day from a day profile's price periods; null for the basic price. */
    private static JsonObject pricing(JsonObject dayProfile, LocalTime time) {
        if (dayProfile != null) {
            for (JsonElement e : dayProfile.getAsJsonArray("pricePeriods")) {
                JsonObject pricePeriod = e.getAsJsonObject();
                LocalTime start = ZonedDateTime.parse(pricePeriod.get("start").getAsString(), DATE).toLocalTime();
                LocalTime end = ZonedDateTime.parse(pricePeriod.get("end").getAsString(), DATE).toLocalTime();
                boolean in = start.isBefore(end) ? !time.isBefore(start) && time.isBefore(end)
                        : !time.isBefore(start) || time.isBefore(end);
                if (in) return pricePeriod.getAsJsonObject("pricing");
            }
        }
        return null;
    }

    /** consumption.json: what was used over a period, its cost and the reference to the next hour. */
    JsonObject consumption(ZonedDateTime from, ZonedDateTime to, JsonObject vehicle) {
        double[] used = energyAndCost(from, to);
        ZonedDateTime nextHour = to.truncatedTo(ChronoUnit.HOURS).equals(to) ? to : to.truncatedTo(ChronoUnit.HOURS).plusHours(1);
        double reference = energyAndCost(from, nextHour)[0] * meter.get("referenceRatio").getAsDouble();
        double co2 = used[2] / 1000.0;
        JsonObject reply = new JsonObject();
        reply.addProperty("isConnected", meter.get("connected").getAsBoolean());
        reply.addProperty("total", round(used[0]));
        reply.addProperty("price", round(used[1]));
        reply.addProperty("basicPrice", round(used[0] / 1000.0 * basicKwhPrice()));
        reply.addProperty("goal", subscription.get("goal").getAsInt());
        reply.addProperty("logTargetStd", round(reference));
        reply.addProperty("time", to.format(DATE));
        reply.addProperty("startPeriod", from.format(DATE));
        reply.addProperty("impactCo2", round(co2));
        reply.addProperty("impactVehicleKm", (int) Math.round(co2 / vehicle.get("kgCo2PerKm").getAsDouble()));
        reply.addProperty("impactVehicleType", vehicle.get("type").getAsString());
        return reply;
    }

    /** measure/live.json: the power now, today's extremes so far and the subscribed power. */
    JsonObject liveMeasure(int id, ZonedDateTime now) {
        double last = powerAt(now);
        double min = last, max = last;
        JsonArray hourly = meter.getAsJsonArray("hourlyPowerW");
        for (int h = 0; h <= now.getHour(); h++) {
            min = Math.min(min, hourly.get(h).getAsDouble());
            max = Math.max(max, hourly.get(h).getAsDouble());
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("isConnected", meter.get("connected").getAsBoolean());
        reply.addProperty("time", now.format(DATE));
        reply.addProperty("last", Math.round(last));
        reply.addProperty("min", Math.round(min));
        reply.addProperty("max", Math.round(max));
        reply.addProperty("subscribed", meter.get("subscribedPowerVA").getAsInt());
        return reply;
    }

    /** maxPower: the highest power in W since the start of the year (0 for a key never paired). */
    JsonObject maxPowerOfYear(ZonedDateTime now) {
        ZonedDateTime from = now.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
        ZonedDateTime paired = subscription.has("pairingDate")
                ? ZonedDateTime.parse(subscription.get("pairingDate").getAsString(), DATE).withZoneSameInstant(zone).truncatedTo(ChronoUnit.HOURS) : now;
        if (paired.isAfter(from)) from = paired;
        double max = 0;
        for (ZonedDateTime t = from; t.isBefore(now) && Duration.between(from, t).toHours() < 24; t = t.plusHours(1)) {
            max = Math.max(max, meter.getAsJsonArray("hourlyPowerW").get(t.getHour()).getAsDouble());
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("maxPower", (int) Math.round(max));
        return reply;
    }

    /** consumptionPeriod: yesterday cut into the subscription's usage periods, each with its energy and cost. */
    JsonObject usageBreakdown(ZonedDateTime now) {
        ZonedDateTime day = now.truncatedTo(ChronoUnit.DAYS).minusDays(1);
        JsonArray periods = new JsonArray();
        for (JsonElement e : subscription.getAsJsonArray("usagePeriods")) {
            JsonObject usage = e.getAsJsonObject();
            ZonedDateTime start = day.with(LocalTime.parse(usage.get("from").getAsString()));
            ZonedDateTime end = day.with(LocalTime.parse(usage.get("to").getAsString()));
            if (!end.isAfter(start)) end = end.plusDays(1);
            double[] used = energyAndCost(start, end);
            JsonObject period = new JsonObject();
            period.addProperty("name", usage.get("name").getAsString());
            period.addProperty("start", start.toInstant().toEpochMilli());
            period.addProperty("end", end.toInstant().toEpochMilli());
            period.addProperty("energyConsumedTotal", round(used[0]));
            period.addProperty("totalPrice", round(used[1]));
            period.addProperty("periodColor", usage.get("color").getAsString());
            periods.add(period);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("updatedByUser", subscription.get("usagePeriodsUpdatedByUser").getAsBoolean());
        reply.addProperty("needToBeRecalculate", false);
        reply.add("periods", periods);
        return reply;
    }

    /** consumptionPeriodFeedback: the periods the user expects become the subscription's usage periods. */
    void takeUsageFeedback(JsonArray expectedPeriods) {
        JsonArray usagePeriods = new JsonArray();
        for (JsonElement e : expectedPeriods) {
            JsonObject expected = e.getAsJsonObject();
            JsonObject usage = new JsonObject();
            usage.addProperty("name", expected.get("name").getAsString());
            usage.addProperty("from", localTime(expected.get("start").getAsLong()));
            usage.addProperty("to", localTime(expected.get("end").getAsLong()));
            usage.addProperty("color", expected.has("periodColor") ? expected.get("periodColor").getAsString() : "#9E9E9E");
            usagePeriods.add(usage);
        }
        subscription.add("usagePeriods", usagePeriods);
        subscription.addProperty("usagePeriodsUpdatedByUser", true);
    }

    private String localTime(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalTime().truncatedTo(ChronoUnit.MINUTES).toString();
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
