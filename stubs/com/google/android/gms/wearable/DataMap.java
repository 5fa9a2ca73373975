// Stand-in for the Wear data layer's DataMap (Google Play services, not served here): typed values under string keys, written to bytes and read back.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DataMap {
    private final Map<String, Object> map = new TreeMap<>();

    public String getString(String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = map.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = map.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Asset getAsset(String key) {
        Object value = map.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    public byte[] getByteArray(String key) {
        Object value = map.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        map.put(key, value);
    }

    /**
     * Writes this stub's own layout, not the Play services encoding: an entry count, then for each
     * entry the key, a one-byte type mark and the value, so only fromByteArray here can read it
     * back.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(map.size());
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                out.writeUTF(entry.getKey());
                Object value = entry.getValue();
                if (value == null) {
                    out.writeByte('N');
                } else if (value instanceof String) {
                    out.writeByte('S');
                    out.writeUTF((String) value);
                } else if (value instanceof Boolean) {
                    out.writeByte('B');
                    out.writeBoolean((Boolean) value);
                } else if (value instanceof Integer) {
                    out.writeByte('I');
                    out.writeInt((Integer) value);
                } else {
                    // An Asset is written inline as its bytes, so it travels inside the map
                    // instead of being sent apart from it as a data layer asset is.
                    byte[] data = value instanceof Asset ? ((Asset) value).getBytes() : (byte[]) value;
                    out.writeByte(value instanceof Asset ? 'A' : 'Y');
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap dataMap = new DataMap();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                byte type = in.readByte();
                if (type == 'N') {
                    dataMap.map.put(key, null);
                } else if (type == 'S') {
                    dataMap.map.put(key, in.readUTF());
                } else if (type == 'B') {
                    dataMap.map.put(key, in.readBoolean());
                } else if (type == 'I') {
                    dataMap.map.put(key, in.readInt());
                } else {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    dataMap.map.put(key, type == 'A' ? Asset.createFromBytes(data) : data);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return dataMap;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
