/*
 * Loads item records once from a bundled resource into an array kept in ascending code order, and
 * answers lookups by binary search through a lazily created single instance. A lookup of an
 * unknown code inserts a placeholder record into the same array and requests the item from
 * GameEngine. Repeated lookups then find the placeholder instead of requesting again, while room
 * remains. The array has ten spare slots beyond the records in the file.
 */
import java.io.InputStream;

final class ItemManager        // 道具管理器
{
    /**
     * Binary search in getItem relies on ascending code order: the file must list records sorted,
     * and addItem preserves that order. Only the first count slots are filled.
     */
    private UnitRecord[] items; // 缓存道具数据表
    private short count;     // 缓存道具数
    private short capacity;  // 缓存道具表容量
    private static ItemManager instance; // 管理器唯一实例

    // ************************************************************************
    // 保证唯一实例的存在
    // ************************************************************************

    public static ItemManager getInstance()
    {
        // The first call performs the whole file load.
        if (instance == null) {
            instance = new ItemManager("/res/dat/item.dat");
        }

        return instance;
    }

    // ************************************************************************
    // 构造方法
    // ************************************************************************

    private ItemManager(String fileSpec)
    {
        loadItems(fileSpec);
    }

    private boolean loadItems(String fileSpec)
    {
        // A single record must fit in this buffer: 6 header bytes plus the name length plus 2.
        byte[] buf = new byte[2048];
        int i;
        UnitRecord unit;
        int nameLen;
        InputStream is = null;

        try
        {
            is = getClass().getResourceAsStream(fileSpec);
        } catch (Exception ex)
        {
        }

        try
        {
            // 读取道具数
            is.read(buf, 0, 2);
            // The record count comes from the first 2 bytes of the resource.
            count = GraphicsHelper.readShortLE(buf, 0);

            // 创建缓存道具数据表
            capacity = (short) (count + 10);
            items = new UnitRecord[capacity];

            // 读取道具数据并缓存
            for (i = 0; i < count; i++)
            {
                // Header layout is bytes 0-1 code, 2 level, 3 attack, 4 locked flag and 5 name
                // length n. The second read places the n name bytes plus a 2-byte defense value at
                // buf[6..]. For example, with n=4 the name is in 6-9 and defense in 10-11.
                is.read(buf, 0, 6);
                is.read(buf, 6, buf[5] + 2);

                unit = new UnitRecord();
                unit.code = GraphicsHelper.readShortLE(buf, 0);
                unit.level = (byte) buf[2];
                unit.attack = (short) buf[3];

                if (buf[4] == 0)
                {
                    unit.locked = false;
                } else
                {
                    unit.locked = true;
                }

                nameLen = buf[5];
                unit.iconName = GraphicsHelper.readString(buf, 6, nameLen);
                unit.defense = GraphicsHelper.readShortLE(buf, nameLen + 6);
                unit.enabled = true;
                items[i] = unit;
            }

            is.close();
        } catch (Exception ex)
        {
            // Any failure, including a missing resource, is printed and stops loading. Records
            // read so far are kept, and the method still returns true.
            GraphicsHelper.printLine(ex.toString());
        }

        return true;
    }

    // ************************************************************************
    // 外部接口
    // ************************************************************************

    public final void addItem(UnitRecord unit)
    {
        int i, j;

        // 判断容量
        if (count >= capacity)
        {
            return;
        }

        // 按编号排序
        i = count;

        GraphicsHelper.printLine("<GameEngine>addItem:" + unit.code + "," + i);
        for (j = 0; j < count; j++)
        {
            if (unit.code < items[j].code)
            {
                i = j;
                break;
            }
        }

        // Shifting from the end moves each record before its slot is overwritten.
        for (j = count - 1; j >= i; j--)
        {
            items[j + 1] = items[j];
        }

        items[i] = unit;
        count++;
    }

    public final UnitRecord getItem(int itemId)
    {
        int left;
        int right;
        int middle;
        int index;

        // 查找道具
        left = 0;
        right = count - 1;
        index = -1;

        // Example with codes [3,5,7,9] and id 8: middle 1 (5) sets left=2; middle 2 (7) sets
        // left=3; middle 3 (9) has middle==left, so the search ends with -1.
        while (true)
        {
            middle = (right + left) / 2;

            if (itemId == items[middle].code)
            {
                index = middle;

                break;
            } else if (left == right)
            {
                index = -1;

                break;
            } else if (itemId < items[middle].code)
            {
                if (middle != left)
                {
                    right = middle - 1;
                } else
                {
                    index = -1;

                    break;
                }
            } else
            {
                if (middle != right)
                {
                    left = middle + 1;
                } else
                {
                    index = -1;

                    break;
                }
            }
        }

        if (index == -1)
        {
            GraphicsHelper.printLine("<ItemManager>getItem:no such item(" + itemId + ")");

            UnitRecord unit = new UnitRecord(itemId); // 生成默认道具

            // Inserting the placeholder lets later lookups of the same id find it, unless capacity
            // is already full.
            ItemManager.getInstance().addItem(unit);
            GameEngine.requestItem(itemId);

            return unit;
        } else
        {
            return items[index];
        }
    }
}
