/*
 * Stand-in for Active Directory as certman's ActiveDirectoryService reads it over LDAP: the UnboundID
 * in-memory directory server on 127.0.0.1 (schema checking off) holding a small AD-like tree, with an
 * interceptor for what AD does beyond plain LDAP: the in-chain matching rule
 * (member:1.2.840.113556.1.4.1941:=<dn>, groups reached through nested membership), objectCategory
 * given by its short name (objectCategory=person), and binding by userPrincipalName or DOMAIN\name.
 */
package com.misario.stubs;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * The domain misario.test (NetBIOS name MISARIO). Users under CN=Users (sAMAccountName, password):
 * svc-certman / Svc-Pass1 (a read-only account for certman's credential), alice / Alice-Pass1,
 * bob / Bob-Pass1; each has userPrincipalName and mail &lt;sAMAccountName&gt;@misario.test.
 * Groups under OU=Groups: PKI Admins (alice), PKI Users (the group PKI Admins and bob), Auditors (empty).
 */
public class ActiveDirectoryServer implements Closeable {
    public static final String BASE = "DC=misario,DC=test";
    public static final String USERS = "CN=Users," + BASE;
    public static final String GROUPS = "OU=Groups," + BASE;
    private static final String IN_CHAIN = "1.2.840.113556.1.4.1941";
    private final InMemoryDirectoryServer server;

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public ActiveDirectoryServer(int port) throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        config.addInMemoryOperationInterceptor(new AdBehaviour());
        server = new InMemoryDirectoryServer(config);
        add(BASE, "objectClass", "domain", "dc", "misario");
        add(USERS, "objectClass", "container", "cn", "Users");
        add(GROUPS, "objectClass", "organizationalUnit", "ou", "Groups");
        String alice = user("Alice Smith", "alice", "Alice-Pass1");
        String bob = user("Bob Jones", "bob", "Bob-Pass1");
        user("Certman Service", "svc-certman", "Svc-Pass1");
        group("PKI Users", group("PKI Admins", alice), bob);
        group("Auditors");
        server.startListening();
    }

    public int getPort() {
        return server.getListenPort();
    }

    @Override
    public void close() {
        server.shutDown(true);
    }

    private String user(String cn, String sam, String password) throws LDAPException {
        String dn = "CN=" + cn + "," + USERS;
        String principal = sam + "@misario.test";
        add(dn, "objectClass", "person", "objectClass", "organizationalPerson", "objectClass", "user",
                "objectCategory", category("person"), "cn", cn, "displayName", cn, "sAMAccountName", sam,
                "userPrincipalName", principal, "mail", principal, "userPassword", password);
        return dn;
    }

    private String group(String cn, String... members) throws LDAPException {
        String dn = "CN=" + cn + "," + GROUPS;
        List<String> attributes = new ArrayList<>(List.of("objectClass", "group", "objectCategory", category("group"), "cn", cn, "sAMAccountName", cn));
        for (String member : members) {
            attributes.addAll(List.of("member", member));
        }
        add(dn, attributes.toArray(new String[0]));
        return dn;
    }

    /** Adds an entry with objectClass top, distinguishedName as AD keeps it, and the name/value pairs. */
    private void add(String dn, String... attributes) throws LDAPException {
        Entry entry = new Entry(dn);
        entry.addAttribute("objectClass", "top");
        entry.addAttribute("distinguishedName", dn);
        for (int i = 0; i < attributes.length; i += 2) {
            entry.addAttribute(attributes[i], attributes[i + 1]);
        }
        server.add(entry);
    }

    private static String category(String name) {
        return "CN=" + name + ",CN=Schema,CN=Configuration," + BASE;
    }

    private List<SearchResultEntry> find(Filter filter) throws LDAPException {
        return server.search(BASE, SearchScope.SUB, filter).getSearchEntries();
    }

    private class AdBehaviour extends InMemoryOperationInterceptor {
        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
            SearchRequest search = request.getRequest().duplicate();
            search.setFilter(rewrite(search.getFilter()));
            request.setRequest(search);
        }

        /** A bind name without '=' is looked up as userPrincipalName, or as the name after DOMAIN\. */
        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            String name = bind.getBindDN();
            if (name.contains("=") || name.isEmpty()) {
                return;
            }
            List<SearchResultEntry> found = find(name.contains("\\")
                    ? Filter.createEqualityFilter("sAMAccountName", name.substring(name.indexOf('\\') + 1))
                    : Filter.createEqualityFilter("userPrincipalName", name));
            if (found.size() == 1) {
                request.setRequest(new SimpleBindRequest(found.get(0).getDN(), bind.getPassword().getValue()));
            }
        }

        private Filter rewrite(Filter filter) throws LDAPException {
            switch (filter.getFilterType()) {
                case Filter.FILTER_TYPE_AND:
                case Filter.FILTER_TYPE_OR:
                    List<Filter> parts = new ArrayList<>();
                    for (Filter part : filter.getComponents()) {
                        parts.add(rewrite(part));
                    }
                    return filter.getFilterType() == Filter.FILTER_TYPE_AND ? Filter.createANDFilter(parts) : Filter.createORFilter(parts);
                case Filter.FILTER_TYPE_NOT:
                    return Filter.createNOTFilter(rewrite(filter.getNOTComponent()));
                case Filter.FILTER_TYPE_EQUALITY:
                    String value = filter.getAssertionValue();
                    return filter.getAttributeName().equalsIgnoreCase("objectCategory") && !value.contains("=")
                            ? Filter.createEqualityFilter("objectCategory", category(value)) : filter;
                case Filter.FILTER_TYPE_EXTENSIBLE_MATCH:
                    return IN_CHAIN.equals(filter.getMatchingRuleID()) ? inChain(filter.getAttributeName(), filter.getAssertionValue()) : filter;
                default:
                    return filter;
            }
        }

        /**
         * Entries whose attribute reaches dn through a chain of entries: the same as entries holding dn,
         * or any entry found on the way, as a plain value.
         */
        private Filter inChain(String attribute, String dn) throws LDAPException {
            Set<String> reached = new LinkedHashSet<>(List.of(dn));
            Deque<String> next = new ArrayDeque<>(reached);
            while (!next.isEmpty()) {
                for (SearchResultEntry holder : find(Filter.createEqualityFilter(attribute, next.pop()))) {
                    if (reached.add(holder.getDN())) {
                        next.add(holder.getDN());
                    }
                }
            }
            List<Filter> any = new ArrayList<>();
            for (String value : reached) {
                any.add(Filter.createEqualityFilter(attribute, value));
            }
            return Filter.createORFilter(any);
        }
    }
}
