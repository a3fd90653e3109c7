// Stand-in for the platform's entity type implementation: an entity or entry built from an entity definition file.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.LinkEntryType;
import kd.bos.util.StringUtils;

/**
 * Keys under a prefix ("" for the header, "entry.e." for entry e, "entry.e.entry.s." below it):
 * table, pk=name,alias,type, field.name=alias,type[,group], entry.x.table, locale=true and,
 * for an entry, link=true (a BOTP link entry).
 */
public class EntityType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final String route;
    private final IDataEntityType parent;
    private ISimpleProperty pk;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    protected EntityType(String name, String alias, String route, IDataEntityType parent) {
        this.name = name;
        this.alias = alias;
        this.route = route;
        this.parent = parent;
    }

    static EntityType parse(Properties p) {
        EntityType t = new EntityType(p.getProperty("number"), p.getProperty("table"), p.getProperty("route"), null);
        t.fill(p, "");
        return t;
    }

    private void fill(Properties p, String prefix) {
        pk = new Field(p.getProperty(prefix + "pk").split(","));
        properties.add(pk);
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            String k = key.startsWith(prefix) ? key.substring(prefix.length()) : "";
            if (k.startsWith("field.") && k.indexOf('.', 6) < 0) {
                properties.add(new Field((k.substring(6) + "," + p.getProperty(key)).split(",")));
            } else if (k.startsWith("entry.") && k.endsWith(".table") && k.indexOf('.', 6) == k.length() - 6) {
                String e = k.substring(6, k.length() - 6);
                String table = p.getProperty(key);
                EntityType et = "true".equals(p.getProperty(prefix + "entry." + e + ".link"))
                        ? new LinkEntryType(e, table, route, this) : new Entry(e, table, route, this);
                et.fill(p, prefix + "entry." + e + ".");
                properties.add(new EntryProperty(e, et));
            }
        }
        if ("true".equals(p.getProperty(prefix + "locale"))) {
            EntityType lt = new EntityType("multilanguagetext", alias + "_l", route, this);
            lt.pk = new Field(new String[] { "pkid", "fpkid", "string" });
            properties.add(new DynamicLocaleProperty("multilanguagetext", lt));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return pk;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** A type without a table is not stored. */
    @Override
    public boolean isDbIgnore() {
        return StringUtils.isBlank(alias);
    }

    @Override
    public String getDBRouteKey() {
        return route;
    }

    /** The type of an entry; its table holds the parent's pk column as join column. */
    public static class Entry extends EntityType implements IEntryType {
        protected Entry(String name, String alias, String route, IDataEntityType parent) {
            super(name, alias, route, parent);
        }
    }

    /** A column: name, alias, type (long|string|int|decimal|date) and an optional table group. */
    static class Field implements ISimpleProperty {
        private final String[] def;

        Field(String[] def) {
            this.def = def;
        }

        @Override
        public String getName() {
            return def[0].trim();
        }

        @Override
        public String getAlias() {
            return def[1].trim();
        }

        @Override
        public String getTableGroup() {
            return def.length > 3 ? def[3].trim() : null;
        }

        @Override
        public Class<?> getPropertyType() {
            switch (def[2].trim()) {
                case "long":
                    return Long.class;
                case "int":
                    return Integer.class;
                case "decimal":
                    return BigDecimal.class;
                case "date":
                    return Date.class;
                default:
                    return String.class;
            }
        }
    }

    /** A collection property: an entry (or, as DynamicLocaleProperty, the locale texts) and its item type. */
    public static class EntryProperty implements ICollectionProperty {
        private final String name;
        private final IDataEntityType itemType;

        public EntryProperty(String name, IDataEntityType itemType) {
            this.name = name;
            this.itemType = itemType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAlias() {
            return "";
        }

        @Override
        public String getTableGroup() {
            return null;
        }

        @Override
        public IDataEntityType getItemType() {
            return itemType;
        }
    }
}
