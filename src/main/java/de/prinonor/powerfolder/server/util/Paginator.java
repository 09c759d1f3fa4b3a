/*
 * Splits a list of items into numbered pages and reports the bounds, the item slice and the
 * navigation numbers for the current page. Two modes share the same fields. In full-list mode the
 * list holds every item and getItems cuts a sub-list from startIndex to endIndex. In fixed-list
 * mode the list already is the page, and totalSize supplies the overall count. setPage clamps the
 * page and derives startIndex, then updatePageBounds derives pageCount and endIndex from the
 * total, so the page size has to be set before the page.
 */
package de.prinonor.powerfolder.server.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains common page logic.
 */
public class Paginator<T> {

    /**
     * Default page size if not configured otherwise.
     */
    public static final int DEFAULT_PAGE_SIZE = 50;

    /**
     * Maximum page size.
     */
    public static final int MAX_PAGE_SIZE = Integer.MAX_VALUE;

    /**
     * List of items to display on page
     */
    private List<T> items;

    /**
     * Size of pages.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;

    /**
     * Current page number.
     */
    private int currentPage;

    /**
     * Index of first element on page.
     */
    private int startIndex;

    /**
     * Index of first element NOT to display on page.
     */
    private int endIndex;

    /**
     * Number of pages.
     */
    private int pageCount;

    /**
     * Explicit total size, overriding items.size() if not negative.
     */
    private int totalSize = -1;

    /**
     * Whether items is a fixed page-specific list (items are already the
     * correct page) or the full list (sub-list is extracted on get/set
     * page). Default false.
     */
    private boolean fixedList;

    // Constructors ***********************************************************

    /**
     * @param items
     *            the items to display on page.
     */
    public Paginator(List<T> items) {
        // The list is kept, not copied, so later changes to it change the pages. pageCount starts
        // at 1 only so that the setPage call below accepts page 1 before the real count is known.
        this.items = items;

        currentPage = 1;
        pageCount = 1;

        setPage(currentPage);
        updatePageBounds();
    }

    /**
     * The set is copied into a new list so it can be sub-listed; page order follows the set's
     * iteration order.
     */
    public Paginator(Set<T> items) {
        this.items = new ArrayList<>();
        this.items.addAll(items);

        currentPage = 1;
        pageCount = 1;

        setPage(currentPage);
        updatePageBounds();
    }

    /**
     * Ctor with known page parameters.
     *
     * @param fixedList
     *            the page-specific list (items should not be sub-listed)
     * @param totalSize
     *            the total size of all items
     * @param page
     *            the current page number
     * @param pageSize
     *            the page size
     */
    public Paginator(List<T> fixedList, int totalSize, int page, int pageSize) {
        this.items = fixedList;
        this.fixedList = true;

        this.totalSize = Math.max(totalSize, 0);
        this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
        // Example: totalSize 101, pageSize 50 and page 5 give pageCount (101 + 49) / 50 = 3 and
        // currentPage clamped to 3. That makes startIndex 100 and endIndex min(150, 101) = 101. A
        // totalSize of 0 still yields one page.
        pageCount = Math.max(1, (this.totalSize + this.pageSize - 1) / this.pageSize);
        currentPage = Math.min(Math.max(page, 1), pageCount);
        startIndex = this.pageSize * (currentPage - 1);
        endIndex = Math.min(startIndex + this.pageSize, this.totalSize);
    }

    /**
     * Assigns the page attributes.
     *
     * @param pageStr
     *            the current page on display
     * @param pageSizeStr
     *            the current page size, may be null.
     */
    public void applyParams(String pageStr, String pageSizeStr) {
        // parseInt throws NumberFormatException for null, empty or non-numeric text, so a missing
        // value keeps the current setting, and sizes of zero or less are ignored. The size is
        // applied before the page so that the page is clamped against the page count of the new
        // size.
        try {
            int pageSize = Integer.parseInt(pageSizeStr);
            if (pageSize > 0) {
                setPageSize(pageSize);
            }
        } catch (NumberFormatException e) {
            // Leave page size alone.
        }
        try {
            int page = Integer.parseInt(pageStr);
            setPage(page);
        } catch (NumberFormatException e) {
            // Leave page alone.
        }
        updatePageBounds();
    }

    /**
     * Calculates the page bounds.
     */
    private void updatePageBounds() {
        // Example in full-list mode: 120 items, pageSize 50 and startIndex 100 give 120 % 50 = 20,
        // so pageCount is 3, and endIndex 150 is capped at 120. With no items pageCount becomes 0.
        if (pageSize > 0) {
            int size = getTotalCount();
            if (0 == size % pageSize) {
                pageCount = size / pageSize;
            } else {
                pageCount = (size / pageSize) + 1;
            }

            endIndex = startIndex + pageSize;
            if (endIndex > size) {
                endIndex = size;
            }
        }
    }

    private int getTotalCount() {
        // A non-negative totalSize is set only by the fixed-list constructor, and it wins over the
        // list size.
        return 0 <= totalSize ? totalSize : items.size();
    }

    /**
     * Get the List of items for this page.
     *
     * @return the list
     */
    public List<T> getItems() {
        if (fixedList) {
            return items;
        }
        // subList returns a view backed by items, so structural changes to items after paging make
        // it unusable. The bounds come from the last setPage or setPageSize call.
        return items.subList(startIndex, endIndex);
    }

    /**
     * Get the pageSize.
     *
     * @return the page size
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Set the pageSize.
     *
     * @param pageSize
     */
    public void setPageSize(int pageSize) {
        // updatePageBounds runs first so that pageCount reflects the new size. setPage then
        // re-clamps the current page and recomputes startIndex; for example, page 3 of 120 items
        // at size 50 becomes page 1 at size 200. In fixed-list mode startIndex is left as it was.
        this.pageSize = pageSize;
        updatePageBounds();
        if (this.pageSize > 0 && !fixedList && pageCount > 0) {
            setPage(currentPage); // fix start index and so on
        }
    }

    /**
     * Get the current page.
     *
     * @return the currentPage
     */
    public int getPage() {
        return currentPage;
    }

    public void setPage(int page) {
        // The page is clamped to 1..pageCount, checking the upper bound first. When pageCount is 0
        // (no items) the page becomes 0, and the resulting negative startIndex is reset to 0
        // below.
        if (page >= pageCount) {
            currentPage = pageCount;
        } else {
            if (page <= 1) {
                currentPage = 1;
            } else {
                currentPage = page;
            }
        }
        startIndex = pageSize * (currentPage - 1);
        if (startIndex < 0) {
            startIndex = 0;
        }
        updatePageBounds();
    }

    /**
     * Get page count.
     *
     * @return the count.
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * Get the previous page. 0 if none.
     *
     * @return the page or 0
     */
    public int getPreviousPage() {
        if (1 < currentPage) {
            return currentPage - 1;
        }
        return 0;
    }

    /**
     * Get the next page. 0 if none.
     *
     * @return the page or 0
     */
    public int getNextPage() {
        // On the last page, or with no items where pageCount is 0, this returns 0.
        if (currentPage < pageCount) {
            return currentPage + 1;
        }
        return 0;
    }

    /**
     * Get pagination information as a JSONObject with the keys curPage
     * (current page), maxPages (max pages), pageSize (page size) and
     * totalSize (total size).
     */
    public JSONObject toJson() throws JSONException {
        // Values are read from the current fields, so this reports the page only as it stands
        // after applyParams or setPage.
        JSONObject obj = new JSONObject();
        obj.put("curPage", getPage());
        obj.put("maxPages", getPageCount());
        obj.put("pageSize", getPageSize());
        obj.put("totalSize", getTotalCount());

        return obj;
    }
}
