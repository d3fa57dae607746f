/*
 * Singleton built from the application context: construction loads the shop catalogue and then the
 * register file, and every read or write of the register list goes through synchronized methods.
 * Callers look catalogue items up by id, name or page index and record purchases, and each
 * recorded purchase rewrites the whole file.
 */
package com.garveno.smarthdr;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The shop catalogue (read through ShopDatabase) and the register of bought items, a plain app
 * file holding one bought item id per line. Status 2 means bought.
 */
class RegisterManager {

    static final String REGISTER_FILE = "register";

    private static RegisterManager instance = null;

    private final Context context;
    private final ShopDatabase database;
    /**
     * In-memory copy of the register file, without duplicates or blank lines; saveRegister writes
     * it back in this order.
     */
    private final List<String> registered = new ArrayList<>();

    private RegisterManager(Context context) {
        this.context = context;
        this.database = new ShopDatabase(context);
        // The catalogue loads before the register; isReady reports only on the catalogue.
        this.database.load();
        loadRegister();
    }

    /** A null context returns the existing instance (or null when there is none yet). */
    static synchronized RegisterManager getInstance(Context context) {
        if (instance == null && context != null)
            instance = new RegisterManager(context.getApplicationContext());
        return instance;
    }

    static synchronized void resetInstance() {
        // The next getInstance with a context builds a fresh instance, reloading catalogue and
        // register.
        instance = null;
    }

    boolean isReady() {
        return database.isLoaded();
    }

    private File getRegisterFile() {
        return new File(context.getFilesDir(), REGISTER_FILE);
    }

    /** Reads the register file; false when it is missing or unreadable. */
    synchronized boolean loadRegister() {
        // Cleared first, so a missing file leaves an empty list and returns false.
        registered.clear();
        File file = getRegisterFile();
        if (!file.exists())
            return false;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Duplicates are dropped: a file listing one sku twice loads as a single entry.
                if (!line.isEmpty() && !registered.contains(line))
                    registered.add(line);
            }
            return true;
        } catch (IOException e) {
            AppLogger.logInfo("RegisterManager.loadRegister()", AppUtils.stackTraceToString(e));
            return false;
        }
    }

    /** Writes an empty register. */
    synchronized boolean createRegisterFile() {
        registered.clear();
        // Writes an empty file, creating it when missing; false when the write fails.
        return saveRegister();
    }

    private boolean saveRegister() {
        // Overwrites rather than appends, so the file always mirrors the list.
        try (FileWriter writer = new FileWriter(getRegisterFile())) {
            for (String sku : registered)
                writer.write(sku + "\n");
            return true;
        } catch (IOException e) {
            AppLogger.logInfo("RegisterManager.saveRegister()", AppUtils.stackTraceToString(e));
            return false;
        }
    }

    synchronized int getStatus(String sku) {
        // 0 for anything not in the register.
        return registered.contains(sku) ? 2 : 0;
    }

    /** Status of the catalogue item with this name. */
    int getStatusByKey(String name) {
        ShopDatabase.ShopItem item = database.findItemByName(name);
        // An unknown name gives 0 without touching the register.
        return item == null ? 0 : getStatus(item.getId());
    }

    ShopDatabase.ShopItem lookupItem(String sku) {
        return database.findItemById(sku);
    }

    /** Records a purchase of the item with this id in the register file. */
    synchronized boolean registerItem(String sku) {
        // Registering an id again leaves one entry but still rewrites the file.
        if (!registered.contains(sku))
            registered.add(sku);
        return saveRegister();
    }

    /** The store item of the product whose banner drawable ("product<N>_banner") has this id. */
    ShopDatabase.ShopItem registerItem(int bannerId) {
        String name = context.getResources().getResourceEntryName(bannerId);
        // Example: the entry name product3_banner gives page 3, the fourth catalogue item.
        int page = Integer.parseInt(name.substring("product".length(), name.indexOf('_')));
        return getItemAt(page);
    }

    /** Records every owned purchase of the store inventory. */
    void registerPurchases(org.a.a.a.b.f inventory) {
        for (org.a.a.a.b.g purchase : inventory.b())
            registerItem(purchase.b());
    }

    List<ShopDatabase.ShopItem> getAllItems() {
        return database.getItems();
    }

    /** The catalogue's store keys. */
    Map<String, String> getItemMap() {
        return database.getKeyStore();
    }

    /** The ids (skus) of all catalogue items. */
    List<String> getAllItemNames() {
        List<String> names = new ArrayList<>();
        for (ShopDatabase.ShopItem item : database.getItems())
            names.add(item.getId());
        return names;
    }

    ShopDatabase.ShopItem getItemAt(int page) {
        // The page is a zero-based index into the catalogue list.
        return database.getItems().get(page);
    }

    synchronized List<String> getRegisteredItems() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new ArrayList<>(registered);
    }
}
