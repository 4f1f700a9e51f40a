package com.gmail.andyjagello.biotensor.player;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Хранилище профилей: много игроков на устройстве, вход/регистрация, смена аккаунта.
 * Файлы: {@code .biotensor/profiles/<позывной>.json}, активный — в active.txt.
 */
public final class ProfileStore {

    private ProfileStore() {}

    private static final String DIR = ".biotensor/profiles/";
    private static final String ACTIVE = DIR + "active.txt";
    private static final Json json = new Json();
    private static PlayerProfile current;

    public static PlayerProfile current() { return current; }
    public static void setCurrent(PlayerProfile p) { current = p; }

    /** Хеш пароля (sha-256 позывного+пароля). */
    public static String hash(String callsign, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((callsign + "\u0000" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return String.valueOf((callsign + ":" + password).hashCode()); }
    }

    /** Все сохранённые профили. */
    public static List<PlayerProfile> all() {
        List<PlayerProfile> out = new ArrayList<>();
        FileHandle dir = Gdx.files.external(DIR);
        if (!dir.exists()) return out;
        for (FileHandle f : dir.list("json")) {
            try {
                PlayerProfile p = json.fromJson(PlayerProfile.class, f.readString("UTF-8"));
                if (p != null) out.add(p);
            } catch (Exception e) {
                Gdx.app.error("PROFILE", "не читается " + f.name() + ": " + e.getMessage());
            }
        }
        return out;
    }

    public static boolean exists(String callsign) {
        if (callsign == null) return false;
        return Gdx.files.external(DIR + safe(callsign) + ".json").exists();
    }

    public static List<String> list() {
        List<String> out = new ArrayList<>();
        for (PlayerProfile p : all()) out.add(p.callsign);
        return out;
    }

    /** Создать профиль. null = ок; иначе ошибка (занято/некорректно). */
    public static String create(String callsign, String password) {
        if (callsign == null || callsign.trim().isEmpty()) return "Введите позывной.";
        callsign = callsign.trim();
        if (exists(callsign)) return "Профиль '" + callsign + "' уже существует. Войдите или введите другой позывной.";
        if (password == null || password.length() < 2) return "Пароль должен содержать не менее 2 символов.";
        PlayerProfile p = new PlayerProfile();
        p.callsign = callsign;
        p.passHash = hash(callsign, password);
        p.createdMs = System.currentTimeMillis();
        p.lastLoginMs = p.createdMs;
        p.sessions = 1;
        if (!save(p)) return "Не удалось сохранить профиль.";
        current = p;
        return null;
    }

    /** Войти. null = ок; иначе текст ошибки. */
    public static String login(String callsign, String password) {
        if (callsign == null || callsign.trim().isEmpty()) return "Введите позывной.";
        callsign = callsign.trim();
        if (!exists(callsign)) return "Профиль '" + callsign + "' не найден.";
        PlayerProfile p = read(callsign);
        if (p == null) return "Не удалось прочитать профиль.";
        String want = hash(callsign, password == null ? "" : password);
        if (p.passHash != null && !p.passHash.isEmpty() && !p.passHash.equals(want))
            return "Неверный пароль.";
        p.lastLoginMs = System.currentTimeMillis();
        p.sessions++;
        if (!save(p)) return "Не удалось сохранить профиль.";
        current = p;
        return null;
    }

    /** Загрузить активный профиль (если был). */
    public static PlayerProfile load() {
        try {
            FileHandle act = Gdx.files.external(ACTIVE);
            if (!act.exists()) return current;
            String name = act.readString("UTF-8").trim();
            if (name.isEmpty() || !exists(name)) return current;
            PlayerProfile p = read(name);
            if (p != null) current = p;
        } catch (Exception e) {
            Gdx.app.error("PROFILE", "не читается active: " + e.getMessage());
        }
        return current;
    }

    /** Записать профиль; false, если файл не записан. */
    public static boolean save(PlayerProfile p) {
        if (p == null) return false;
        try {
            FileHandle dir = Gdx.files.external(DIR);
            if (!dir.exists()) dir.mkdirs();
            FileHandle f = Gdx.files.external(DIR + safe(p.callsign) + ".json");
            f.writeString(json.prettyPrint(json.toJson(p)), false, "UTF-8");
            Gdx.files.external(ACTIVE).writeString(p.callsign, false, "UTF-8");
            current = p;
            return true;
        } catch (Exception e) {
            Gdx.app.error("PROFILE", "не пишется профиль: " + e.getMessage());
            return false;
        }
    }

    /** Выйти из аккаунта (без удаления файла). */
    public static void logout() { current = null; }

    private static PlayerProfile read(String callsign) {
        try {
            FileHandle f = Gdx.files.external(DIR + safe(callsign) + ".json");
            if (!f.exists()) return null;
            return json.fromJson(PlayerProfile.class, f.readString("UTF-8"));
        } catch (Exception e) {
            Gdx.app.error("PROFILE", "не читается профиль: " + e.getMessage());
            return null;
        }
    }

    private static String safe(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' ? c : '_');
        return sb.toString();
    }
}
