package org.elasticsearch.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.vavr.Tuple2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the searches of one entity class over the low-level client, against the search name of
 * its index (a wildcard over every segment for segmented classes), and returns parsed JSON.
 */
public class ElasticsearchTransport {

    /**
     * How long a scroll stays open between two pages.
     */
    private static final String SCROLL_KEEP_ALIVE = "1m";

    public final ObjectMapper mapper;

    public final String entityCodeLower;

    /**
     * Hits or buckets fetched per request when a search pages through everything.
     */
    public final int fetchSize;

    private final RestClient client;

    private final String searchIndex;

    public ElasticsearchTransport(RestClient client, ObjectMapper mapper, Tuple2<String, String> searchIndex,
                                  String entityCodeLower, int fetchSize) {
        this.client = client;
        this.mapper = mapper;
        this.searchIndex = searchIndex._1;
        this.entityCodeLower = entityCodeLower;
        this.fetchSize = fetchSize;
    }

    /**
     * One search request with the given body.
     */
    public JsonNode search(ObjectNode body) throws IOException {
        return perform(new Request("POST", "/" + searchIndex + "/_search"), body);
    }

    /**
     * Every hit of the search, read through a scroll {@link #fetchSize} hits at a time.
     */
    public List<JsonNode> searchAll(ObjectNode body) throws IOException {
        Request request = new Request("POST", "/" + searchIndex + "/_search");
        request.addParameter("scroll", SCROLL_KEEP_ALIVE);
        JsonNode response = perform(request, body.deepCopy().put("size", fetchSize));
        List<JsonNode> hits = new ArrayList<>();
        try {
            while (true) {
                JsonNode page = response.path("hits").path("hits");
                page.forEach(hits::add);
                if (page.size() < fetchSize) {
                    return hits;
                }
                ObjectNode next = mapper.createObjectNode()
                        .put("scroll", SCROLL_KEEP_ALIVE)
                        .put("scroll_id", response.get("_scroll_id").asText());
                response = perform(new Request("POST", "/_search/scroll"), next);
            }
        } finally {
            ObjectNode clear = mapper.createObjectNode().put("scroll_id", response.get("_scroll_id").asText());
            perform(new Request("DELETE", "/_search/scroll"), clear);
        }
    }

    private JsonNode perform(Request request, ObjectNode body) throws IOException {
        request.setJsonEntity(mapper.writeValueAsString(body));
        Response response = client.performRequest(request);
        try (InputStream content = response.getEntity().getContent()) {
            return mapper.readTree(content);
        }
    }
}
