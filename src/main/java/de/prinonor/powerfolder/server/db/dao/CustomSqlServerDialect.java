/*
 * Hibernate SQL Server dialect that stores text columns as Unicode nvarchar and nchar, and maps
 * bigint, bit and varbinary explicitly.
 */
package de.prinonor.powerfolder.server.db.dao;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2008Dialect;
import org.hibernate.type.StandardBasicTypes;

public class CustomSqlServerDialect extends SQLServer2008Dialect {
    public CustomSqlServerDialect() {
        super();

        // Map string types to Unicode nvarchar columns and binary data to varbinary.
        registerColumnType(Types.NVARCHAR, 4000, "nvarchar($l)");
        registerColumnType(Types.NVARCHAR, "nvarchar(max)");
        registerColumnType(Types.BIGINT, "bigint");
        registerColumnType(Types.BIT, "bit");
        registerColumnType(Types.CHAR, "nchar(1)");
        // The sized registration applies up to length 4000 and the unsized one beyond it: a
        // VARCHAR of length 255 becomes nvarchar(255), one of 5000 becomes nvarchar(max).
        registerColumnType(Types.VARCHAR, 4000, "nvarchar($l)");
        registerColumnType(Types.VARCHAR, "nvarchar(max)");
        registerColumnType(Types.VARBINARY, 4000, "varbinary($l)");
        registerColumnType(Types.VARBINARY, "varbinary(max)");

        // Read NVARCHAR columns back as plain strings.
        registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
    }
}
