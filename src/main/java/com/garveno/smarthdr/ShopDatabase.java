/*
 * Loads a product catalog from a raw resource and answers lookups on it. load reads the whole
 * resource into memory, decrypts it with XorCipher under a fixed key, and passes the text to
 * parseCatalog. parseCatalog builds a ShopCatalog holding a key-store map and a list of items,
 * each with a SKU map, payload, numeric id and feature list. catalog is null until a parse
 * succeeds and is set back to null when a parse fails. While it is null, every find method,
 * getItems and getKeyStore return null. Lookups scan the items in file order and return the first
 * match.
 */
package com.garveno.smarthdr;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ShopDatabase
{
    /**
     * Used only by load, to open the raw resource.
     */
    Context context;
    
    /**
     * An id and type pair; findItemByFeature needs both to match. Both keep their defaults of ""
     * and -1 until parseCatalog sets them.
     */
    class ShopFeature
    {   
        String featureId = "";
        int featureType = -1;

        public ShopFeature(){
        }

        public String getFeatureId()
        {
            return featureId;
        }
        protected void setFeatureType(int featureType)
        {
            this.featureType = featureType;
        }
        protected void setFeatureId(String featureId)
        {
            this.featureId = featureId;
        }

        public int getFeatureType()
        {
            return featureType;
        }
    }
        
    class ShopItem
    {   
        //shop meta
        String name;
        String id;
        int numericId;

        /**
         * Built from "key,value" lines split at the first comma, so values may themselves contain
         * commas; a repeated key keeps the last value read.
         */
        Map<String, String> skuMap;
        String payload;        
        
        //corresponding feature set
        ArrayList<ShopFeature> features;
        
        public ShopItem()
        {
            //ctor
        }

        public String getName()
        {
            return name;
        }
        protected void setNumericId(int numericId)
        {
            this.numericId = numericId;
        }
        
        protected void setName(String name)
        {
            this.name = name;
        }
        
        public String getId()
        {
            return id;
        }
        protected void setId(String id)
        {
            this.id = id;
        }
        
        public int getNumericId()
        {
            return numericId;
        }

        public void setPayload(String payload)
        {
            this.payload = payload;
        }

        public int getFeatureCount()
        {
            // features is assigned only by parseCatalog, so this throws NullPointerException on an
            // item that did not come from a parse.
            return features.size();
        }

        public ArrayList<ShopFeature> getFeatures()
        {
            return features;
        }
        
        public Map<String, String> getSkuMap()
        {
            return skuMap;
        }

        public String getPayload()
        {
            return payload;
        }

    }
    
    /**
     * parseCatalog assigns keyStore and items directly rather than through setters.
     */
    class ShopCatalog
    {
        int major;
        int minor;
        Map<String, String> keyStore;
        ArrayList<ShopItem> items;

        public ShopCatalog()
        {
            //ctor
        }

        public int getMajor()
        {
            return major;
        }

        public void setMajor(final int major)
        {
            this.major = major;
        }

        public int getMinor()
        {
            return minor;
        }

        public void setMinor(final int minor)
        {
            this.minor = minor;
        }
        
        public int getItemCount()
        {
            return items.size();
        }
        
        public ArrayList<ShopItem> getItems()
        {
            return items;
        }
    }
    
    /**
     * Replaced at the start of every parse, so a failed later parse also discards an earlier
     * catalog that parsed successfully.
     */
    ShopCatalog catalog = null;
    /**
     * Skips blank lines and lines starting with '#' after trimming. The end of the data throws
     * IOException, and a line that is not a number throws NumberFormatException from
     * Integer.valueOf; "  42 " gives 42.
     */
    private int readInt(BufferedReader reader) throws IOException
    {
        String line;
        do
        {
            line = reader.readLine();
            if(line == null)
                throw new IOException();
            line = line.trim();
        }while(line.equals("") || line.startsWith("#"));
        
        return Integer.valueOf(line);
    }
    
    /**
     * Uses the same skipping as readInt, so a value returned here is never empty and never starts
     * with '#'.
     */
    private String readValue(BufferedReader reader) throws IOException
    {
        String line;
        do
        {
            line = reader.readLine();
            if(line == null)
                throw new IOException();
            line = line.trim();
        }while(line.equals("") || line.startsWith("#"));
        
        return line;
    }
    
    /**
     * Expected order: major, minor, key count, then that many "key,value" lines, then the item
     * count. Each item is id, name, sku count, that many "key,value" lines, payload, numeric id,
     * feature count, then an id line and an int type line per feature. Every count must be above
     * zero. An IOException, or a line that is not a number where one is expected, leaves catalog
     * null and returns false.
     */
    private boolean parseCatalog(String data)
    {
        catalog = new ShopCatalog();
        try
        {
            // Reads the text line by line from an in-memory char array.
            BufferedReader reader = new BufferedReader( new CharArrayReader(data.toCharArray()) ); 
            catalog.setMajor( readInt(reader) );
            catalog.setMinor( readInt(reader) );
            int numKeys = readInt(reader);
            if(numKeys <= 0)
                throw new IOException();
            
            Map<String, String> keyStoreMap = new HashMap<>();
            for(int i=0; i<numKeys; i++)
            {
                String line = readValue(reader);
                String lp = null;
                String rp = null;
                int j;
                // Splits at the first comma: "a,b,c" gives key "a" and value "b,c", and "a," gives
                // an empty value. A line with no comma leaves lp null and fails the whole parse.
                for(j=0; j<line.length(); j++)
                {
                    if(line.charAt(j) == ',')
                    {
                        lp = line.substring(0, j);
                        j++;
                        rp = line.substring(j);
                        break;
                    }
                }
                if(lp == null || rp == null)
                    throw new IOException();
                // A repeated key overwrites the earlier value.
                keyStoreMap.put(lp, rp);
            }
            catalog.keyStore = keyStoreMap;
            
            int numItems = readInt(reader);
            if(numItems <= 0)
                throw new IOException();
            catalog.items = new ArrayList<>();
            
            for(int i=0; i<numItems; i++)
            {
                ShopItem shopItem = new ShopItem();
                shopItem.setId( readValue(reader) );
                shopItem.setName( readValue(reader) );
                
                int numSkus = readInt(reader);
                if(numSkus <= 0)
                    throw new IOException();
            
                Map<String, String> skuMap = new HashMap<>();
                for(int j=0; j<numSkus; j++)
                {
                    String line = readValue(reader);
                    String lp = null, rp = null;
                    int k=0;
                    for(k=0; k<line.length(); k++)
                    {
                        if(line.charAt(k) == ',')
                        {
                            lp = line.substring(0, k);
                            k++;
                            rp = line.substring(k);
                            break;
                        }
                    }
                    if(lp == null || rp == null)
                        throw new IOException();
                    
                    skuMap.put(lp, rp);
                }
                shopItem.skuMap = skuMap;
                shopItem.setPayload( readValue(reader) );
                // Numeric ids are not checked for uniqueness; findItemByNumber returns the first
                // item that has the id.
                shopItem.setNumericId( readInt(reader) );

                int numFeats = readInt(reader);
                if(numFeats <= 0)
                    throw new IOException();
                shopItem.features = new ArrayList<>();
                for(int j=0; j<numFeats; j++)
                {
                    ShopFeature shopFeature = new ShopFeature();
                    shopFeature.setFeatureId( readValue(reader) );
                    // The type line goes through readInt, so a non-numeric type fails the whole
                    // parse.
                    shopFeature.setFeatureType( readInt( reader) );
                    shopItem.features.add(shopFeature);
                }
                catalog.items.add(shopItem);
            }
            // Any text after the last item is not read.
            return true;
        }catch(IOException | NumberFormatException e)
        {
            // Catching NumberFormatException as well means a malformed number behaves like
            // truncated data.
            catalog = null;
            e.printStackTrace();
            return false;
        }
    }
    
    public ShopDatabase(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the first item in file order with this numeric id, or null when none matches or
     * nothing is loaded.
     */
    ShopItem findItemByNumber(int numericId)
    {
        if(catalog == null)
            return null;

        for(int i=0; i<catalog.items.size(); i++)
        {
            ShopItem item = catalog.items.get(i);
            if( item.numericId == numericId)
                return item;
        }
        return null;
    }
    
    ShopItem findItemById(String id)
    {
        if(catalog == null)
            return null;

        for(int i=0; i<catalog.items.size(); i++)
        {
            ShopItem item = catalog.items.get(i);
            // Parsed ids are never null, since readValue only returns lines; a null argument
            // matches nothing.
            if( item.id.equals(id))
                return item;
        }
        return null;
    }
    
    /**
     * An item matches only when one of its features has both this id and this type; items are
     * tried in file order.
     */
    ShopItem findItemByFeature(String featId, int featType)
    {
        if(catalog == null)
            return null;
        for(int i=0; i<catalog.items.size(); i++)
        {
            ShopItem item = catalog.items.get(i);
            for(int j=0; j<item.features.size(); j++)
            {
                ShopFeature feature = item.features.get(j);
                if(feature.featureId.equals(featId))
                {
                    if (feature.featureType == featType)
                        return item;
                }
            }
        }
        return null;
    }
    
    //assumes the database is in RAW format
    public boolean load()
    {        
        String key = "aij3982urhewjkebrni24uh923874hr12ybwjkbn2ijlaeirbuvthb37948y";
        
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        
        try
        {
            // The whole resource is read before decryption, so memory use grows with its size.
            InputStream is = context.getResources().openRawResource(R.raw.s);
            byte buffer[] = new byte[1024];
            int bytesRead = 0;
            // read returns -1 at the end of the stream; each pass copies up to 1024 bytes into
            // bas.
            while( (bytesRead = is.read(buffer, 0, buffer.length)) >=0 )
            {
                bas.write(buffer,0,bytesRead);
            }
            is.close();
        }
        catch(IOException e)
        {
            // A read failure returns false without touching catalog, so any previously loaded
            // catalog stays in place.
            AppLogger.logInfo("ShopDB.SetupDB()", AppUtils.stackTraceToString(e));
            return false;
        }
        
        byte bb[] = bas.toByteArray();
        try
        {
            byte[] plain = XorCipher.decrypt(bb, key);
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String db = new String(plain);
            // The result is the parse result; false means catalog is now null.
            return parseCatalog(db);
        }
        catch(Exception e)
        {
            // Any exception from decryption is logged and returns false, again leaving catalog
            // unchanged.
            AppLogger.logInfo("ShopDB.Init()", AppUtils.stackTraceToString(e));
            return false;
        }
    }
    
    //ignores feature id and feature type values
    ShopItem findItemByName(String name)
    {
        if(catalog == null)
            return null;

        for(int i=0; i<catalog.items.size(); i++)
        {
            ShopItem item = catalog.items.get(i);
            // Compares names only, with equals, so the match is case-sensitive.
            if( item.name.equals(name))
                return item;
        }
        return null;
    }

    public boolean isLoaded()
    {
        return catalog != null;
    }

    /**
     * Returns the catalog's own list, not a copy, so changes made through it affect later lookups.
     */
    public List<ShopItem> getItems()
    {
        if (catalog == null)
            return null;

        return catalog.getItems();
    }

    /**
     * Returns the parsed key-store map itself, or null when nothing is loaded.
     */
    public Map<String, String> getKeyStore()
    {
        if (catalog == null)
            return null;

        return catalog.keyStore;
    }

    @Override
    public String toString()
    {
        if (catalog == null)
            return "not loaded";

        // Starts the dump with the version as "ver major.minor", the key-store map and the item
        // count, followed by one block per item with its features listed line by line.
        String dbStr = "ver " + catalog.getMajor() + "." + catalog.getMinor() +
                "\nkey-store map " + catalog.keyStore.toString() +
                "\nnum items " + catalog.getItemCount() + "\n\n";

        for(ShopItem item : catalog.getItems())
        {
            dbStr = dbStr +
                    "item id " + item.getId() + " - item name " + item.getName() +
                    "\nitem payload " + item.getPayload() +
                    "\nitem sku map " + item.getSkuMap().toString() +
                    "\nitem num feats " + item.getFeatureCount() + "\n";

            for (ShopFeature feature : item.getFeatures())
                        dbStr = dbStr + "feat id " + feature.getFeatureId() + " - feat type " + feature.getFeatureType() + "\n";

            dbStr = dbStr + "\n\n";
        }

        return dbStr;
    }
}
