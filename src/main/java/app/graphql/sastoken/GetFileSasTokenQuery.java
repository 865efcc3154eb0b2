package app.graphql.sastoken;

import H0.g_2;
import H0.h_2;
import H0.i_2;
import H0.l_2;

import J0.f_2;
import J0.k_2;
import J0.m_2;
import J0.n_2;
import J0.o_2;
import J0.p_2;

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
public final class GetFileSasTokenQuery implements i_2 {
    /**
     * The GraphQL document that this query executes.
     */
    public static final String QUERY_DOCUMENT = k_2.a(
            "query getFileSasToken($app: String!, $filename: String!) {\n" +
                    "  getFileSasToken(app: $app, filename: $filename)\n" +
                    "}"
    );

    /**
     * The name of the operation that this query executes.
     */
    public static final h_2 OPERATION_NAME = new h_2() {
        @Override
        public String a() {
            // Must stay equal to the operation name declared in QUERY_DOCUMENT.
            return "getFileSasToken";
        }
    };

    private final GetFileSasTokenQuery.Variables variables;

    public GetFileSasTokenQuery(String app, String filename) {
        p_2.b(app, "app == null");
        p_2.b(filename, "filename == null");
        this.variables = new GetFileSasTokenQuery.Variables(app, filename);
    }

    /**
     * Returns the variables of this query.
     */
    @Override
    public GetFileSasTokenQuery.Variables h() {
        return variables;
    }

    @Override
    public String e() {
        return QUERY_DOCUMENT;
    }

    @Override
    public String c() {
        return "6a3f8bc077017484d94492f13783ad11310a5fa068f51d9a2a0da179dfaa2b1d";
    }

    @Override
    public h_2 a() {
        return OPERATION_NAME;
    }

    @Override
    public m_2 d() {
        return new GetFileSasTokenQuery.Data.DataMapper();
    }

    @Override
    public Object g(g_2.b_2 data) {
        return wrapData((GetFileSasTokenQuery.Data) data);
    }

    public GetFileSasTokenQuery.Data wrapData(GetFileSasTokenQuery.Data data) {
        return data;
    }

    public static GetFileSasTokenQuery.Builder newBuilder() {
        return new GetFileSasTokenQuery.Builder();
    }

    @Override
    public k5.h_2 f(l_2 scalarTypeAdapters) throws IOException {
        // The default request uses autoPersistQueries false and withQueryDocument true, so the
        // full document text is sent.
        return J0.h_2.a(this, false, true, scalarTypeAdapters);
    }

    @Override
    public k5.h_2 b(boolean autoPersistQueries, boolean withQueryDocument, l_2 scalarTypeAdapters) throws IOException {
        return J0.h_2.a(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    public final static class Variables extends g_2.c_2 {
        /**
         * Transient, so the map is never serialized. Keys must match the $app and $filename names
         * in QUERY_DOCUMENT.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        private final String app;

        private final String filename;

        Variables(String app, String filename) {
            this.app = app;
            this.filename = filename;
            valueMap.put("app", app);
            valueMap.put("filename", filename);
        }

        @Override
        public f_2 b() {
            return new f_2() {
                @Override
                public void a(J0.g_2 writer) {
                    // Writes the same two names as valueMap, in the same order. Keep both in step
                    // when a variable is added.
                    writer.a("app", app);
                    writer.a("filename", filename);
                }
            };
        }

        @Override
        public Map<String, Object> c() {
            // A read-only view, so callers cannot change the variables. Changes to valueMap still
            // show through it.
            return Collections.unmodifiableMap(valueMap);
        }
    }

    /**
     * Data class for the "Data" field in this query.
     */
    public static class Data implements g_2.b_2 {
        /**
         * The response and field name are both getFileSasToken. Each argument refers to a query
         * variable by name rather than holding a value.
         */
        static final H0.k_2[] FIELDS = new H0.k_2[] {
                H0.k_2.a("getFileSasToken", "getFileSasToken", new o_2(2)
                        .b("app", new o_2(2)
                                .b("kind", "Variable")
                                .b("variableName", "app").a())
                        .b("filename", new o_2(2)
                                .b("kind", "Variable")
                                .b("variableName", "filename").a())
                        .a(), false, Collections.emptyList())
        };

        final String fileSasToken;

        /**
         * The caches are filled lazily. Racing threads compute identical values from the final
         * field, so a repeated fill is harmless.
         */
        private transient volatile String stringCache;

        private transient volatile int hashCodeCache;

        private transient volatile boolean hashCodeComputed;

        public Data(String fileSasToken) {
            this.fileSasToken = p_2.b(fileSasToken, "getFileSasToken == null");
        }

        /**
         * Get a File Sas Token
         */
        public String getFileSasToken() {
            return fileSasToken;
        }

        @Override
        public String toString() {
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
                // Equality depends only on the token.
                return this.fileSasToken.equals(that.fileSasToken);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeComputed) {
                int h = 1;
                h *= 1000003;
                // With h starting at 1, this gives 1000003 XOR the token's hash code.
                h ^= fileSasToken.hashCode();
                hashCodeCache = h;
                // This flag is written after hashCodeCache. Through volatile ordering, a reader
                // that sees true also sees the stored hash.
                hashCodeComputed = true;
            }
            return hashCodeCache;
        }

        public static final class DataMapper implements m_2 {
            @Override
            public GetFileSasTokenQuery.Data a(n_2 responseReader) {
                // Index 0 must stay the getFileSasToken entry in FIELDS.
                final String fileSasToken = responseReader.a(FIELDS[0]);
                return new GetFileSasTokenQuery.Data(fileSasToken);
            }
        }
    }

    /**
     * Builder for {@link GetFileSasTokenQuery}.
     */
    public static final class Builder {
        /**
         * Both fields stay null until they are set. build applies the same checks as the query
         * constructor.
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
            p_2.b(app, "app == null");
            p_2.b(filename, "filename == null");
            return new GetFileSasTokenQuery(app, filename);
        }
    }
}
