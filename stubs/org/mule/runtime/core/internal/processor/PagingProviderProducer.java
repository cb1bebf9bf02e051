/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * produces the pages of a paged operation.
 */
package org.mule.runtime.core.internal.processor;

import java.util.List;

public class PagingProviderProducer {
    private final List<Object> items;
    private final int pageSize;
    private int position;

    public PagingProviderProducer(List<Object> items, int pageSize) {
        this.items = items;
        this.pageSize = pageSize;
    }

    public List<Object> produce() {
        List<Object> page = items.subList(position, Math.min(items.size(), position + pageSize));
        position += page.size();
        return page;
    }
}
