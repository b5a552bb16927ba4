package com.prirovio.alquran.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * STAND-IN SERVER part: reverse geocoding. The first two numbers of the query are read as the
 * coordinates (the order the app sends them); the answer names the nearest city of a small table
 * with its subdivisions, country and UTC offset.
 */
class Geocoder {

    private static final String[][] CITIES = {
            // name, subdivision, district, country, code, latitude, longitude, utc offset
            {"Dhaka", "Dhaka Division", "Dhaka District", "Bangladesh", "BD", "23.8103", "90.4125", "+06:00"},
            {"Chattogram", "Chattogram Division", "Chattogram District", "Bangladesh", "BD", "22.3569", "91.7832", "+06:00"},
            {"Sylhet", "Sylhet Division", "Sylhet District", "Bangladesh", "BD", "24.8949", "91.8687", "+06:00"},
            {"Rajshahi", "Rajshahi Division", "Rajshahi District", "Bangladesh", "BD", "24.3745", "88.6042", "+06:00"},
            {"Kolkata", "West Bengal", "Kolkata District", "India", "IN", "22.5726", "88.3639", "+05:30"},
            {"Jakarta", "DKI Jakarta", "Jakarta Pusat", "Indonesia", "ID", "-6.2088", "106.8456", "+07:00"},
            {"Kuala Lumpur", "Wilayah Persekutuan", "Kuala Lumpur", "Malaysia", "MY", "3.1390", "101.6869", "+08:00"},
            {"Makkah", "Makkah Region", "Makkah", "Saudi Arabia", "SA", "21.3891", "39.8579", "+03:00"},
            {"Cairo", "Cairo Governorate", "Cairo", "Egypt", "EG", "30.0444", "31.2357", "+02:00"},
            {"London", "England", "Greater London", "United Kingdom", "GB", "51.5074", "-0.1278", "+00:00"},
            {"New York", "New York", "New York County", "United States", "US", "40.7128", "-74.0060", "-05:00"},
    };

    static String reverse(String rawQuery) {
        List<Double> numbers = new ArrayList<>();
        for (String pair : String.valueOf(rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            try {
                // The keys are ignored and any value that Double.parseDouble accepts is counted.
                // So a=1&b=2 gives latitude 1 and longitude 2, and a pair without '=' is parsed
                // whole. A real reverse geocoder reads its parameters by name.
                numbers.add(Double.parseDouble(pair.substring(eq + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
        if (numbers.size() < 2) return "{}";
        double lat = numbers.get(0), lon = numbers.get(1);
        String[] best = CITIES[0];
        double bestDistance = Double.MAX_VALUE;
        for (String[] c : CITIES) {
            double d = distance(lat, lon, Double.parseDouble(c[5]), Double.parseDouble(c[6]));
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        // Every answer is one row of the fixed table, however far that city lies from the point,
        // with the city name in both locality and city. A real reverse geocoder names the place at
        // the coordinates.
        return String.format(Locale.ROOT, "{\"locality\":\"%s\",\"city\":\"%s\","
                        + "\"principalSubdivision\":\"%s\",\"countryName\":\"%s\",\"countryCode\":\"%s\","
                        + "\"localityInfo\":{\"administrative\":[{\"name\":\"%s\"},{\"name\":\"%s\"},{\"name\":\"%s\"}]},"
                        + "\"timeZone\":{\"utcOffset\":\"%s\"}}",
                best[0], best[0], best[1], best[3], best[4], best[3], best[1], best[2], best[7]);
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
