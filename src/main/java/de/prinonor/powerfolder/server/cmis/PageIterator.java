/*
 * Walks a paged listing for CmisMigrationClient lazily, with one GET per page. hasNext fetches
 * pages until one yields items or pagination reports no more items, and next depends on hasNext
 * to do that work. Each fetch replaces the iterator over the current page, so only one page is
 * held at a time.
 */
package de.prinonor.powerfolder.server.cmis;

import com.fasterxml.jackson.core.type.TypeReference;

import de.prinonor.powerfolder.server.migration.dto.DataEnvelope;
import de.prinonor.powerfolder.server.migration.dto.SearchResultItem;
import de.prinonor.powerfolder.server.migration.dto.Pagination;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Returns items from consecutive pages until the server reports no more pages, fetching one page
 * at a time.
 */
class PageIterator<T> implements Iterator<T> {

    final String path;
    final String separator;
    final int pageSize;
    final TypeReference<DataEnvelope<T>> reference;
    final CmisMigrationClient client;
    private int offset;
    private boolean exhausted;
    private Iterator<T> iterator;

    PageIterator(CmisMigrationClient client, String path, String separator, int pageSize,
            TypeReference<DataEnvelope<T>> reference) {
        this.path = path;
        this.separator = separator;
        this.pageSize = pageSize;
        this.reference = reference;
        this.client = client;
        this.offset = 0;
        this.exhausted = false;
        this.iterator = Collections.emptyIterator();
    }

    @Override
    public boolean hasNext() {
        // Loops because a fetched page may contribute no items, being empty or holding only null
        // entries, while pagination stays enabled.
        while (!iterator.hasNext() && !exhausted) {
            fetchPage();
        }
        return iterator.hasNext();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return iterator.next();
    }

    private void fetchPage() {
        // Example with pageSize 250 and path "sites": the first request is
        // "sites?maxItems=250&skipCount=0", then skipCount becomes 250, then 500, and so on.
        String pagedPath = path + separator + "maxItems=" + pageSize + "&skipCount=" + offset;
        DataEnvelope<T> envelope = client.getObject(pagedPath, reference);
        if (envelope == null || envelope.getData() == null
                || envelope.getData().getEntries() == null) {
            // A missing envelope, data block or entries list stops iteration with an exception
            // instead of ending it quietly.
            throw new AlfrescoHttpException(
                    "Invalid response structure from " + pagedPath);
        }
        java.util.List<T> entries = new java.util.ArrayList<>();
        for (SearchResultItem<T> item : envelope.getData().getEntries()) {
            T data = item.getEntry();
            if (data != null) {
                entries.add(data);
            }
        }
        iterator = entries.iterator();
        Pagination pagination = envelope.getData().getPagination();
        // Paging ends when pagination is absent or reports no more items. The offset grows by the
        // full page size even when null entries were skipped.
        exhausted = pagination == null || !pagination.hasMoreItems();
        offset += pageSize;
    }
}
