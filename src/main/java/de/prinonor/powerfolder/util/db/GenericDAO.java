/*
 * Base contract of every entity DAO: look up one entity by its primary key, store it (insert or
 * update) and delete it. HibernateDAO implements it on top of the HibernateDatabaseManager.
 */
package de.prinonor.powerfolder.util.db;

public interface GenericDAO<T> {

    /**
     * @param id
     *            the primary key
     * @return the entity with this primary key, null if there is none.
     */
    T getById(String id);

    /**
     * Inserts the entity, or updates it if one with the same primary key is stored already.
     */
    void store(T entry);

    void delete(T entry);

    /**
     * The lookup by primary key under the name ServerInfoDAO overrides (that interface extends the
     * raw type and answers through its typed findByID). Every other DAO answers it with
     * {@link #getById(String)}.
     */
    default T findByOID(String oid) {
        return getById(oid);
    }
}
