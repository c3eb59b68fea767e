package com.example.plugin.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Turns a Location into a plain map for the JSON files of the homes and /back, and back again.
 * A location is kept as its world's name, x, y, z, yaw and pitch.
 */
public final class LocationSerializer {

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private LocationSerializer() {
    }

    public static Map<String, Object> serialize(Location loc) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("world", loc.getWorld().getName());
        data.put("x", loc.getX());
        data.put("y", loc.getY());
        data.put("z", loc.getZ());
        data.put("yaw", loc.getYaw());
        data.put("pitch", loc.getPitch());
        return data;
    }

    /** Numbers come back from Gson as doubles. Returns null when the world is not loaded. */
    public static Location deserialize(Map<String, Object> data) {
        World world = Bukkit.getWorld((String) data.get("world"));
        if (world == null) return null;
        return new Location(world,
                ((Number) data.get("x")).doubleValue(),
                ((Number) data.get("y")).doubleValue(),
                ((Number) data.get("z")).doubleValue(),
                ((Number) data.get("yaw")).floatValue(),
                ((Number) data.get("pitch")).floatValue());
    }
}
