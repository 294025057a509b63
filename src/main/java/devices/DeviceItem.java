package devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the account's device book (DevicesActivity) and the card DeviceActivity shows.
 * type: 0 group, 1 folder, 3 next page, 4 device; connection: 0 unknown, 1 offline, 2 online.
 */
public final class DeviceItem implements Parcelable {
    public int id;
    public int accountId;
    public int type;
    public int connection;
    public int position;
    public int rootId;
    public String name = "";
    // the device ID as it is typed ("123 456 789")
    public String phone = "";
    public String key = "";
    public String deviceId = "";
    public String result = "";
    public boolean locked;
    public boolean isFolder;
    public boolean isGroup;
    public boolean extended;

    public DeviceItem() {
    }

    private DeviceItem(Parcel in) {
        id = in.readInt();
        accountId = in.readInt();
        type = in.readInt();
        connection = in.readInt();
        position = in.readInt();
        rootId = in.readInt();
        name = in.readString();
        phone = in.readString();
        key = in.readString();
        deviceId = in.readString();
        result = in.readString();
        locked = in.readInt() != 0;
        isFolder = in.readInt() != 0;
        isGroup = in.readInt() != 0;
        extended = in.readInt() != 0;
    }

    /** A row of the ID server's list (func 19): type, id, name, device ID, connection, owner, locked, key. */
    public static DeviceItem fromRecord(String record) {
        String[] f = record.split("\u0002", -1);
        DeviceItem item = new DeviceItem();
        item.type = toInt(f, 0);
        item.id = toInt(f, 1);
        item.name = f.length > 2 ? f[2] : "";
        item.deviceId = f.length > 3 ? f[3] : "";
        item.phone = item.deviceId;
        item.result = item.deviceId;
        item.connection = toInt(f, 4);
        item.accountId = toInt(f, 5);
        item.locked = toInt(f, 6) != 0;
        item.key = f.length > 7 ? f[7] : "";
        item.isGroup = item.type == 0;
        item.isFolder = item.type == 1;
        return item;
    }

    static int toInt(String[] f, int i) {
        try {
            return i < f.length ? Integer.parseInt(f[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(accountId);
        out.writeInt(type);
        out.writeInt(connection);
        out.writeInt(position);
        out.writeInt(rootId);
        out.writeString(name);
        out.writeString(phone);
        out.writeString(key);
        out.writeString(deviceId);
        out.writeString(result);
        out.writeInt(locked ? 1 : 0);
        out.writeInt(isFolder ? 1 : 0);
        out.writeInt(isGroup ? 1 : 0);
        out.writeInt(extended ? 1 : 0);
    }

    public static final Parcelable.Creator<DeviceItem> CREATOR = new Parcelable.Creator<DeviceItem>() {
        @Override
        public DeviceItem createFromParcel(Parcel in) {
            return new DeviceItem(in);
        }

        @Override
        public DeviceItem[] newArray(int size) {
            return new DeviceItem[size];
        }
    };
}
