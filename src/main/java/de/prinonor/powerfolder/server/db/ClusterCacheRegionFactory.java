/*
 * Builds the in-memory CacheRegion storage that Hibernate's second-level cache uses for entity,
 * query-result and timestamp regions. Hibernate calls prepareForUse first, which builds the
 * ClusterNotifier and ClusterCacheUpdater from the static CONTROLLER. Each entity region built
 * afterwards gets a broadcaster bound to that updater and is kept in a map by name, so incoming
 * cluster updates can reach it through evictLocal. Region sizes come from /ehcache.xml, parsed
 * once into a static map that every instance shares.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.db.CacheRegion.CacheBroadcaster;
import de.prinonor.powerfolder.server.db.CacheRegion.CacheLimits;
import de.prinonor.powerfolder.util.Util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.boot.spi.SessionFactoryOptions;
import org.hibernate.cache.cfg.spi.DomainDataRegionBuildingContext;
import org.hibernate.cache.cfg.spi.DomainDataRegionConfig;
import org.hibernate.cache.cfg.spi.EntityDataCachingConfig;
import org.hibernate.cache.internal.SimpleCacheKeysFactory;
import org.hibernate.cache.spi.CacheKeysFactory;
import org.hibernate.cache.spi.DomainDataRegion;
import org.hibernate.cache.spi.access.AccessType;
import org.hibernate.cache.spi.access.EntityDataAccess;
import org.hibernate.cache.spi.support.DomainDataRegionTemplate;
import org.hibernate.cache.spi.support.EntityReadWriteAccess;
import org.hibernate.cache.spi.support.RegionFactoryTemplate;
import org.hibernate.cache.spi.support.StorageAccess;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Hibernate second-level cache whose regions are kept coherent across the cluster.
 * <p>
 * The role of this factory is to hand out one {@link CacheRegion} per cache region and
 * to broadcast the writes applied to it through a {@link CacheBroadcaster}. Sizing
 * ({@code maxElementsInMemory}) and time-to-live ({@code timeToLiveSeconds}) are read
 * from {@code /ehcache.xml}.
 * <p>
 * Since the class is instantiated by Hibernate, the controller is made available
 * through a static variable. Updates from other members of the cluster are handled by
 * {@link ClusterCacheUpdater} together with {@link ClusterNotifier}.
 */
public class ClusterCacheRegionFactory extends RegionFactoryTemplate {
    private static final Logger LOG = Logger.getLogger(ClusterCacheRegionFactory.class.getName());

    /** Hibernate cache configuration file, read for sizing only. */
    private static final String EHCACHE_XML = "/ehcache.xml";

    /** The {@code <defaultCache>}; also used for the regions it does not declare. */
    private static final String DEFAULT_REGION = "";

    /** Used while {@code /ehcache.xml} cannot be read, or has no usable sizing. */
    private static final CacheLimits FALLBACK_LIMITS = new CacheLimits(10_000, 1200);

    /** The sizing read from {@code /ehcache.xml}, by region name. Read once. */
    private static volatile Map<String, CacheLimits> LIMITS;

    /**
     * Read only in prepareForUse; if it is still null then, clusterCache stays null and every
     * entity region is built with a null broadcaster.
     */
    public static Controller CONTROLLER; // Must be set before this factory is prepared for use

    /**
     * Allows responding to updates from ClusterCacheUpdater in the CacheRegion objects
     * belonging to this factory. Set in prepareForUse().
     */
    private ClusterNotifier notifier;
    /**
     * Read by broadcastFor at the moment each region is built; regions built after releaseFromUse
     * get a null broadcaster.
     */
    private ClusterCacheUpdater clusterCache;

    /** One entry per cache region handed out. */
    private final Map<String, CacheRegion> regions = Util.createConcurrentHashMap();

    @Override
    protected void prepareForUse(SessionFactoryOptions settings, Map properties) {
        // Copied into a local so the null check and the constructors below see the same value.
        Controller controller = CONTROLLER;
        if (controller == null) {
            // Without a controller the factory still hands out local regions, just without cluster
            // wiring.
            return;
        }
        this.notifier = new ClusterNotifier(controller);
        this.clusterCache = new ClusterCacheUpdater(controller, this, notifier);
    }

    @Override
    protected void releaseFromUse() {
        if (clusterCache != null) {
            // The listener is unregistered before the reference is dropped, so no cluster update
            // arrives for a factory that is being released.
            clusterCache.unregisterListener();
            this.clusterCache = null;
        }
        // Only the name map is cleared; region objects Hibernate still holds keep their entries,
        // but evictLocal no longer finds them.
        regions.clear();
        this.notifier = null;
    }

    @Override
    protected CacheKeysFactory getImplicitCacheKeysFactory() {
        return SimpleCacheKeysFactory.INSTANCE;
    }

    @Override
    public AccessType getDefaultAccessType() {
        // READ_WRITE matches the one access strategy customized below,
        // generateReadWriteEntityAccess.
        return AccessType.READ_WRITE;
    }

    @Override
    public boolean isMinimalPutsEnabledByDefault() {
        return true;
    }

    @Override
    public DomainDataRegion buildDomainDataRegion(
            DomainDataRegionConfig regionConfig,
            DomainDataRegionBuildingContext buildingContext) {
        // The cast holds because createDomainDataStorageAccess always returns a CacheRegion; that
        // call also registers the region in the map.
        CacheRegion cacheStorageAccess = createDomainDataStorageAccess(
                regionConfig, buildingContext);
        // The same keys factory instance is passed to both the region template and the access
        // strategy.
        CacheKeysFactory keysFactory = getImplicitCacheKeysFactory();
        return new DomainDataRegionTemplate(regionConfig, this, cacheStorageAccess,
                keysFactory, buildingContext) {
            // Only read-write entity access is overridden; every other access type uses the
            // template's default.
            @Override
            protected EntityDataAccess generateReadWriteEntityAccess(
                    EntityDataCachingConfig entityConfig) {
                return new EntityReadWriteAccess(this, keysFactory, cacheStorageAccess,
                        entityConfig) {
                    @Override
                    public boolean afterInsert(SharedSessionContractImplementor session,
                            Object key, Object value, Object version) {
                        // The region's updateCache runs only when super.afterInsert returns true;
                        // a false result leaves the region uninformed.
                        boolean result = super.afterInsert(session, key, value, version);
                        if (result) {
                            cacheStorageAccess.updateCache(key);
                        }
                        return result;
                    }
                };
            }
        };
    }

    /**
     * Creates the storage of a domain data region and remembers it by its name.
     */
    @Override
    protected CacheRegion createDomainDataStorageAccess(
            DomainDataRegionConfig regionConfig, DomainDataRegionBuildingContext buildingContext) {
        String region = regionConfig.getRegionName();
        CacheRegion access = new CacheRegion(region, limitsFor(region), broadcastFor(region));
        // A second region with the same name replaces the earlier map entry, so evictLocal reaches
        // only the latest one.
        regions.put(region, access);
        return access;
    }

    /**
     * @param region the cache region
     * @return the sizing of that region; falls back to {@code <defaultCache>}, and past
     *         that to {@link #FALLBACK_LIMITS}
     */
    static CacheLimits limitsFor(final String region) {
        // The map is filled completely before it is published through the volatile field, so
        // readers never see a half-built map; concurrent first calls may each parse the file.
        Map<String, CacheLimits> limits = LIMITS;
        if (limits == null) {
            limits = loadLimits();
            LIMITS = limits;
        }
        CacheLimits mine = limits.get(region);
        // Regions the file does not name get the defaultCache entry, which loadLimits puts in on
        // every path, so the result is never null.
        return mine != null ? mine : limits.get(DEFAULT_REGION);
    }

    /**
     * Reads the sizing out of {@code /ehcache.xml}, using only the plain XML DOM.
     *
     * @return the {@code <defaultCache>} sizing keyed by {@link #DEFAULT_REGION}, plus
     *         each declared {@code <cache>} sized against that fallback
     */
    private static Map<String, CacheLimits> loadLimits() {
        Map<String, CacheLimits> limits = new HashMap<String, CacheLimits>();
        // Seeded first, so the early return for a missing resource still yields a usable default.
        limits.put(DEFAULT_REGION, FALLBACK_LIMITS);
        try {
            try (InputStream in = ClusterCacheRegionFactory.class
                    .getResourceAsStream(EHCACHE_XML)) {
                if (in == null) {
                    LOG.warning(EHCACHE_XML + ": not on the classpath, every cache region holds "
                            + FALLBACK_LIMITS);
                    return limits;
                }
                // Both parser settings are applied to the factory before newDocumentBuilder,
                // because the builder takes them from the factory when it is created.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                dbf.setExpandEntityReferences(false);
                Document xml = dbf.newDocumentBuilder().parse(in);
                // Only the first defaultCache element counts; attributes it lacks fall back to
                // FALLBACK_LIMITS.
                NodeList defaults = xml.getElementsByTagName("defaultCache");
                if (defaults.getLength() > 0) {
                    limits.put(DEFAULT_REGION,
                            limitsOf((Element) defaults.item(0), "defaultCache", FALLBACK_LIMITS));
                }
                // Named caches fall back to the parsed default, not FALLBACK_LIMITS: with a
                // defaultCache of 500 and 60 seconds, a cache of 800 lacking timeToLiveSeconds gets
                // 800 and 60.
                CacheLimits fallback = limits.get(DEFAULT_REGION);
                NodeList caches = xml.getElementsByTagName("cache");
                // Matches cache elements at any depth, in document order, so a later duplicate
                // name overwrites an earlier one.
                for (int i = 0; i < caches.getLength(); i++) {
                    Element cache = (Element) caches.item(i);
                    String name = cache.getAttribute("name");
                    limits.put(name, limitsOf(cache, name, fallback));
                }
            }
        } catch (Exception e) {
            // Any failure, including one after some entries were read, discards the partial
            // results and leaves only the fallback default.
            LOG.warning(EHCACHE_XML + ": not readable, every cache region holds "
                    + FALLBACK_LIMITS + ". " + e);
            limits.clear();
            limits.put(DEFAULT_REGION, FALLBACK_LIMITS);
        }
        return limits;
    }

    /**
     * @return the sizing of one element; a missing attribute takes the fallback's value and does
     *         not prevent the other from being used
     */
    private static CacheLimits limitsOf(Element element, String name, CacheLimits fallback) {
        try {
            // A missing attribute takes the fallback's value, so maxElementsInMemory="500" without
            // timeToLiveSeconds yields 500 and the fallback's time to live. A malformed value
            // fails parseInt or parseLong, and the element then holds the fallback.
            return new CacheLimits(
                    element.hasAttribute("maxElementsInMemory")
                        ? Integer.parseInt(element.getAttribute("maxElementsInMemory"))
                        : fallback.maxElementsInMemory,
                    element.hasAttribute("timeToLiveSeconds")
                        ? Long.parseLong(element.getAttribute("timeToLiveSeconds"))
                        : fallback.timeToLiveSeconds);
        } catch (RuntimeException e) {
            LOG.warning(EHCACHE_XML + ": " + name
                    + " has no usable maxElementsInMemory/timeToLiveSeconds, holds "
                    + fallback + ". " + e);
            return fallback;
        }
    }

    /**
     * Builds the sink for updates of the given region, or null if the factory has not
     * been prepared with a controller. This is how the cluster cache is connected to the
     * local cache regions.
     *
     * @param regionName the cache region
     * @return the sink that broadcasts the updates applied to this region
     */
    protected CacheBroadcaster broadcastFor(final String regionName) {
        // Captured when the region is built, so the lambda keeps this updater even after
        // releaseFromUse nulls the field.
        final ClusterCacheUpdater sync = this.clusterCache;
        if (sync == null) {
            return null;
        }
        // Each write is forwarded with the region name attached, which matches the name evictLocal
        // looks up.
        return (op, key, value) -> sync.broadcastUpdate(regionName, op, key, value);
    }

    @Override
    protected StorageAccess createQueryResultsRegionStorageAccess(String regionName,
            SessionFactoryImplementor sessionFactory) {
        // Sized from /ehcache.xml like entity regions, but built with a null broadcaster and not
        // put in the regions map.
        return new CacheRegion(regionName, limitsFor(regionName), null);
    }

    @Override
    protected StorageAccess createTimestampsRegionStorageAccess(String regionName,
            SessionFactoryImplementor sessionFactory) {
        // Uses the fixed CacheLimits.TIMESTAMPS sizing, so /ehcache.xml never affects timestamp
        // regions.
        return new CacheRegion(regionName, CacheLimits.TIMESTAMPS, null);
    }

    /**
     * Empties the local region of the given name, if this factory handed it out.
     *
     * @param regionName the cache region
     */
    void evictLocal(final String regionName) {
        // Names not in the map, such as query-result and timestamp regions or regions built before
        // a release, are ignored.
        CacheRegion region = regions.get(regionName);
        if (region != null) {
            region.evictAll();
        }
    }

    /**
     * Evicts a single entry from the local region of the given name, if this factory
     * handed it out.
     *
     * @param regionName the cache region
     * @param key the evicted key
     */
    void evictLocal(final String regionName, final Object key) {
        // Same lookup as the region-wide eviction; an unknown name does nothing.
        CacheRegion region = regions.get(regionName);
        if (region != null) {
            region.evict(key);
        }
    }
}
