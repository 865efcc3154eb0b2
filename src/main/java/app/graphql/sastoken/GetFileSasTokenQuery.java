/*
 * Wraps one GraphQL query that sends two required string variables and expects a single non-null
 * string back, and plugs it into Apollo's Query interface. Callers build it through the
 * constructor or the Builder, and both reject null inputs before the Variables holder is created.
 * Request bodies are composed from this object by OperationRequestBodyComposer. Responses go
 * through SimpleOperationResponseParser, which uses DataMapper to read the one field described by
 * Data.FIELDS into an immutable Data value.
 */
package app.graphql.sastoken;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;

import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GraphQL query:
 * <pre>
 * query getFileSasToken($app: String!, $filename: String!) {
 *   getFileSasToken(app: $app, filename: $filename)
 * }
 * </pre>
 */
public final class GetFileSasTokenQuery implements Query<GetFileSasTokenQuery.Data, GetFileSasTokenQuery.Data, GetFileSasTokenQuery.Variables> {
    /**
     * The GraphQL document that this query executes.
     */
    public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
            "query getFileSasToken($app: String!, $filename: String!) {\n" +
                    "  getFileSasToken(app: $app, filename: $filename)\n" +
                    "}"
    );

    /**
     * The name of the operation that this query executes.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            // Same name the query document declares after the query keyword.
            return "getFileSasToken";
        }
    };

    /**
     * Built once in the constructor and never replaced, so every request from this instance sends
     * the same app and filename.
     */
    private final GetFileSasTokenQuery.Variables variables;

    /**
     * Both arguments are checked before Variables is built, because the Variables constructor does
     * no null checks and the document declares both as String!.
     */
    public GetFileSasTokenQuery(String app, String filename) {
        Utils.checkNotNull(app, "app == null");
        Utils.checkNotNull(filename, "filename == null");
        this.variables = new GetFileSasTokenQuery.Variables(app, filename);
    }

    /**
     * Returns the variables of this query.
     */
    @Override
    public GetFileSasTokenQuery.Variables variables() {
        return variables;
    }

    @Override
    public String queryDocument() {
        return QUERY_DOCUMENT;
    }

    @Override
    public String operationId() {
        // Fixed identifier for this operation, which the request composer uses when automatic
        // persisted queries are turned on.
        return "6a3f8bc077017484d94492f13783ad11310a5fa068f51d9a2a0da179dfaa2b1d";
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    @Override
    public ResponseFieldMapper<GetFileSasTokenQuery.Data> responseFieldMapper() {
        // The mapper reads Data.FIELDS[0] from the response reader and builds Data from it.
        return new GetFileSasTokenQuery.Data.DataMapper();
    }

    @Override
    public GetFileSasTokenQuery.Data wrapData(GetFileSasTokenQuery.Data data) {
        // Data is both the raw and the wrapped type in the Query type parameters, so no conversion
        // is needed.
        return data;
    }

    @Override
    public ByteString composeRequestBody() {
        // Without caller-supplied adapters the body always includes the full document
        // (withQueryDocument true) and does not use persisted queries (autoPersistQueries false).
        return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public Response<GetFileSasTokenQuery.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        // Every other parse overload ends here; the parser uses responseFieldMapper() to turn the
        // data part of the response into Data.
        return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
    }

    @Override
    public Response<GetFileSasTokenQuery.Data> parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        // Copies the bytes into an okio Buffer so the BufferedSource overload can read them.
        return parse(new Buffer().write(byteString), scalarTypeAdapters);
    }

    @Override
    public Response<GetFileSasTokenQuery.Data> parse(BufferedSource source) throws IOException {
        return parse(source, ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public Response<GetFileSasTokenQuery.Data> parse(ByteString byteString) throws IOException {
        return parse(byteString, ScalarTypeAdapters.DEFAULT);
    }

    /**
     * Lets callers set the two values separately; build() applies the same null checks as the
     * constructor.
     */
    public static GetFileSasTokenQuery.Builder newBuilder() {
        return new GetFileSasTokenQuery.Builder();
    }

    @Override
    public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
        return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
    }

    @Override
    public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
        // Passes every choice straight to the composer, so the caller decides whether the document
        // and the persisted-query identifier are sent.
        return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    public final static class Variables extends Operation.Variables {
        /**
         * LinkedHashMap keeps insertion order, app then filename, so valueMap() lists the
         * variables in declaration order.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        private final String app;

        private final String filename;

        /**
         * Called in this class only from the query constructor, after both values were checked for
         * null.
         */
        Variables(String app, String filename) {
            this.app = app;
            this.filename = filename;
            valueMap.put("app", app);
            valueMap.put("filename", filename);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            // Writes both variables into the request under the names the document declares for
            // $app and $filename.
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    writer.writeString("app", app);
                    writer.writeString("filename", filename);
                }
            };
        }

        @Override
        public Map<String, Object> valueMap() {
            // Read-only view of the internal map, so callers cannot change the variables that will
            // be sent.
            return Collections.unmodifiableMap(valueMap);
        }
    }

    /**
     * Data class for the "Data" field in this query.
     */
    public static class Data implements Operation.Data {
        /**
         * The single response field: a String read from key getFileSasToken whose two arguments
         * refer to the app and filename variables; false marks it non-optional and the empty list
         * means no conditions.
         */
        static final ResponseField[] FIELDS = new ResponseField[] {
                ResponseField.forString("getFileSasToken", "getFileSasToken", new UnmodifiableMapBuilder<String, Object>(2)
                        .put("app", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "app").build())
                        .put("filename", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "filename").build())
                        .build(), false, Collections.emptyList())
        };

        final String fileSasToken;

        /**
         * These caches are filled lazily; because Data never changes after construction, a race
         * between threads only computes the same value twice.
         */
        private transient volatile String stringCache;

        private transient volatile int hashCodeCache;

        private transient volatile boolean hashCodeComputed;

        public Data(String fileSasToken) {
            // The mapper passes whatever readString returned, so a missing or null token in the
            // response fails here with this message.
            this.fileSasToken = Utils.checkNotNull(fileSasToken, "getFileSasToken == null");
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            // Writes the token under the same field descriptor DataMapper reads, so marshalled
            // output maps back to an equal Data.
            return writer -> writer.writeString(FIELDS[0], fileSasToken);
        }

        /**
         * Get a File Sas Token
         */
        public String getFileSasToken() {
            return fileSasToken;
        }

        @Override
        public String toString() {
            // Built on first call and reused, which holds because fileSasToken is final.
            if (stringCache == null) {
                stringCache = "Data{" +
                                "getFileSasToken=" + fileSasToken + "}";
            }
            return stringCache;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Data) {
                Data that = (Data) o;
                // Only the token is compared; it cannot be null because the constructor rejected
                // null.
                return this.fileSasToken.equals(that.fileSasToken);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeComputed) {
                // Example: a token whose hashCode is 97 gives 1 * 1000003 = 1000003, then 1000003
                // ^ 97 = 999970.
                int h = 1;
                h *= 1000003;
                h ^= fileSasToken.hashCode();
                // The cache is written before the flag; both are volatile, so a thread that sees
                // hashCodeComputed true also sees the stored hash.
                hashCodeCache = h;
                hashCodeComputed = true;
            }
            return hashCodeCache;
        }

        public static final class DataMapper implements ResponseFieldMapper<GetFileSasTokenQuery.Data> {
            @Override
            public GetFileSasTokenQuery.Data map(ResponseReader responseReader) {
                // Reads the one field described by FIELDS[0]; a null result makes the Data
                // constructor throw.
                final String fileSasToken = responseReader.readString(FIELDS[0]);
                return new GetFileSasTokenQuery.Data(fileSasToken);
            }
        }
    }

    /**
     * Builder for {@link GetFileSasTokenQuery}.
     */
    public static final class Builder {
        /**
         * Both builder fields stay null until set, and build() rejects either one left unset.
         */
        private String app;

        private String filename;

        Builder() {
        }

        public GetFileSasTokenQuery.Builder setApp(String app) {
            this.app = app;
            return this;
        }

        public GetFileSasTokenQuery.Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public GetFileSasTokenQuery build() {
            Utils.checkNotNull(app, "app == null");
            Utils.checkNotNull(filename, "filename == null");
            return new GetFileSasTokenQuery(app, filename);
        }
    }
}
