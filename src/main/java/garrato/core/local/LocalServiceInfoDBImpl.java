/*
 * Keeps a registry of users, realms, service definitions, locations, configs, ACL entries, caller
 * dependencies and running instance pings in one in-memory Data object, saved as indented JSON
 * with Jackson. setDbFile must be called first: it binds the file, creates it from the current
 * empty Data if absent, then loads Data from it. Public methods are synchronized on this instance;
 * mutating ones change the in-memory collections and then rewrite the whole file through write(),
 * while reads only scan memory. Until a file is bound, write() does nothing, so changes stay in
 * memory.
 */
package garrato.core.local;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import garrato.core.ServiceDef;
import garrato.services.core.CallStat;
import garrato.services.core.Realm;
import garrato.services.core.ServiceAccess;
import garrato.services.core.ServiceConfig;
import garrato.services.core.ServiceInfo;
import garrato.services.core.ServiceInfoDB;
import garrato.services.core.ServiceLocation;
import garrato.services.core.ServicePing;
import garrato.services.core.ServiceRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalServiceInfoDBImpl implements ServiceInfoDB {
    private static final Logger LOG = LoggerFactory.getLogger(LocalServiceInfoDBImpl.class);
    /**
     * Orders by service name ignoring case, then by version; sets sorted with it treat "Auth" v1
     * and "auth" v1 as one element, which is what lets remove-then-add replace an entry.
     */
    private static final Comparator<ServiceInfo> SERVICE_ORDER = (o1, o2) -> {
        int r = o1.getServiceName().toLowerCase().compareTo(o2.getServiceName().toLowerCase());
        return r == 0 ? o1.getServiceVersion() - o2.getServiceVersion() : r;
    };

    /**
     * Path as given to setDbFile; file below is null until then.
     */
    private String dbFile;
    private File file;

    /**
     * Records that a caller used a service version; compareTo orders by service, then by the
     * caller's user, so a sorted set keeps one entry per service, version and caller.
     */
    public static class ServiceUser implements Comparable<ServiceUser>{
        private ServiceInfo s;

        private CallStat c;

        public ServiceInfo getS() {
            return s;
        }

        public void setS(ServiceInfo s) {
            this.s = s;
        }

        public CallStat getC() {
            return c;
        }

        public void setC(CallStat c) {
            this.c = c;
        }

        @Override
        public int compareTo(ServiceUser other) {
            int r = SERVICE_ORDER.compare(s, other.s );
            return r == 0 ? c.getUser().compareTo(other.getC().getUser()) : r;
        }
    }

    /**
     * Root object written to and read from the JSON file; each set's comparator decides which
     * entries count as duplicates.
     */
    public static class Data{
        private Set<ServiceAccess.APIAccess> apiAccess = new TreeSet<>();
        private Set<ServiceUser> serviceUsers = new TreeSet<>();
        private Set<String> users = new HashSet<>();
        /**
         * Realms are unique by exact, case-sensitive name.
         */
        private Set<Realm> realms = new TreeSet<>((first, second) -> first.getName().compareTo(second.getName()));
        /**
         * Same name-then-version ordering as SERVICE_ORDER, written out for ServiceDef.
         */
        private Set<ServiceDef> serviceDefs = new TreeSet<>(new Comparator<ServiceDef>() {
            @Override
            public int compare(ServiceDef o1, ServiceDef o2) {
                int r = o1.getServiceName().toLowerCase().compareTo(o2.getServiceName().toLowerCase());
                return r == 0 ? o1.getServiceVersion() - o2.getServiceVersion() : r;
            }
        });
        private Set<ServiceLocation> serviceLocations = new TreeSet<>(SERVICE_ORDER);
        private Set<ServiceConfig> serviceConfigs = new TreeSet<>((o1, o2) -> {
            int r = o1.getServiceName().toLowerCase().compareTo(o2.getServiceName().toLowerCase());
            return r == 0 ? o1.getServiceVersion() - o2.getServiceVersion() : r;
        });

        /**
         * A plain list; uniqueness by ping id is kept only by newServiceInstance checking ids
         * before adding.
         */
        private List<ServicePing> servicePings = new ArrayList<>();

        public Set<ServiceConfig> getServiceConfigs() {
            return serviceConfigs;
        }

        public void setServiceConfigs(Set<ServiceConfig> serviceConfigs) {
            this.serviceConfigs = serviceConfigs;
        }

        public Set<ServiceAccess.APIAccess> getApiAccess() {
            return apiAccess;
        }

        /**
         * Adds into the existing sorted set, so entries from the file are ordered and deduplicated
         * by the comparator above; setServiceConfigs, setUsers and setServicePings instead replace
         * the field with the given collection.
         */
        public void setApiAccess(Set<ServiceAccess.APIAccess> apiAccess) {
            this.apiAccess.addAll(apiAccess);
        }

        public Set<ServiceUser> getServiceUsers() {
            return serviceUsers;
        }

        public void setServiceUsers(Set<ServiceUser> serviceUsers) {
            this.serviceUsers.addAll(serviceUsers);
        }

        public Set<String> getUsers() {
            return users;
        }

        public void setUsers(Set<String> users) {
            this.users = users;
        }

        public Set<Realm> getRealms() {
            return realms;
        }

        public void setRealms(Set<Realm> realms) {
            this.realms.addAll(realms);
        }

        public Set<ServiceDef> getServiceDefs() {
            return serviceDefs;
        }

        public void setServiceDefs(Set<ServiceDef> serviceDefs) {
            this.serviceDefs.addAll(serviceDefs);
        }

        public Set<ServiceLocation> getServiceLocations() {
            return serviceLocations;
        }

        public void setServiceLocations(Set<ServiceLocation> serviceLocations) {
            this.serviceLocations.addAll(serviceLocations);
        }

        public List<ServicePing> getServicePings() {
            return servicePings;
        }

        public void setServicePings(List<ServicePing> servicePings) {
            this.servicePings = servicePings;
        }
    }

    private ObjectMapper mapper = new ObjectMapper();

    private Data data = new Data();

    public LocalServiceInfoDBImpl(){
        // Ignoring unknown properties lets a file with extra fields still load; indented output
        // keeps the file readable.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    public String getDbFile() {
        return dbFile;
    }

    @Override
    public void setDbFile(String dbFile) {
        LOG.info("Setting Local DB File to " + dbFile);

        this.dbFile = dbFile;
        file = new File(dbFile);
        // For a new file, the current empty Data is written first so the readValue below has valid
        // JSON to parse.
        if(!file.exists()){
            try {
                if(!file.createNewFile()){
                    throw new RuntimeException("Unable to create file " + dbFile);
                }
                write();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            // Replaces whatever was held in memory with the file's contents.
            data = mapper.readValue(file, Data.class);
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    private void write(){
        // No file bound yet: the in-memory change is kept but not saved.
        if(file == null) return;
        try{
            mapper.writeValue(file, data);
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    public synchronized void destroy() {

    }

    public synchronized void addUser(String user) throws Exception {
        // Set.add returns false for an existing user, so a duplicate throws and the file is not
        // rewritten.
        if(data.users.add(user)){
            write();
        }else{
            throw new IllegalArgumentException("User Already exists");
        }
    }

    public synchronized String[] getAllUsers() throws Exception {
        return data.users.toArray(new String[data.users.size()]);
    }

    public synchronized void removeUser(String user) throws Exception {
        if(data.users.remove(user)){
            write();
        }else{
            throw new IllegalArgumentException("User Does not exist");
        }

    }

    public synchronized void upsertService(ServiceDef svc) throws Exception {
        // Remove before add because TreeSet.add keeps the existing equal element; this way the new
        // definition replaces one with the same name and version.
        data.serviceDefs.remove(svc);
        data.serviceDefs.add(svc);
        write();
    }

    public synchronized void removeService(String serviceName, int version)  throws Exception {

    }

    public synchronized void updateServiceLocation(ServiceLocation svc) throws Exception {
        data.serviceLocations.remove(svc);
        data.serviceLocations.add(svc);
        write();
    }

    @Override
    public synchronized ServiceRegistry[] lookupService(String search) throws Exception {
        // A null search becomes "", which every name contains, so all locations are returned.
        if(search == null) search = "";
        search = search.toLowerCase();
        List<ServiceRegistry> rs = new ArrayList<>();
        for(ServiceLocation l : data.serviceLocations){
            if(l.getServiceName().toLowerCase().contains(search)){
                ServiceRegistry r = new ServiceRegistry();
                r.setLocation(l);
                // Attaches the first definition with the same name (ignoring case) and version; if
                // none matches, the registry entry is returned with its location only.
                for(ServiceDef d : data.serviceDefs){
                    if(d.getServiceName().equalsIgnoreCase(l.getServiceName()) && d.getServiceVersion() == l.getServiceVersion()){
                        r.setDef(d);
                        break;
                    }
                }
                rs.add(r);
            }
        }

        return rs.toArray(new ServiceRegistry[rs.size()]);
    }

    public synchronized ServiceLocation getServiceLocation(String serviceName, int version) throws Exception {
        for(ServiceLocation l : data.serviceLocations){
            if(l.getServiceName().equalsIgnoreCase(serviceName) && l.getServiceVersion() == version) return l;
        }
        return null;
    }

    public synchronized ServiceAccess.APIAccess getACL(String service, String api) throws Exception {
        for(ServiceAccess.APIAccess a : data.apiAccess){
            if(a.getService().equalsIgnoreCase(service) && a.getApi().equalsIgnoreCase(api)) return a;
        }
        return null;
    }

    public synchronized ServiceAccess.APIAccess[] getACL(String service) throws Exception {
        // Collects every API entry of the service, matched ignoring case.
        List<ServiceAccess.APIAccess> apis = data.apiAccess.stream().filter(a->a.getService().equalsIgnoreCase(service)).collect(Collectors.toList());

        return apis.toArray(new ServiceAccess.APIAccess[apis.size()]);
    }

    public synchronized void upsertACL(ServiceAccess.APIAccess a) throws Exception {
        // Replacement follows the same remove-then-add rule, using APIAccess's own ordering to
        // find the old entry.
        data.apiAccess.remove(a);
        data.apiAccess.add(a);
        write();
    }

    public synchronized void upsertDependency(String service, int version, String caller) throws Exception {
        ServiceUser user = new ServiceUser();
        ServiceInfo i = new ServiceInfo();
        // Stored lowercased; getDependencies still finds it for any case because SERVICE_ORDER
        // compares names ignoring case.
        i.setServiceName(service.toLowerCase());
        i.setServiceVersion(version);
        CallStat t = new CallStat();
        user.setS(i);
        user.setC(t);
        t.setUser(caller);
        // Timestamp set on each call; the remove and add below swap out the entry for the same
        // service, version and caller, so the stored last-call time moves forward.
        t.setLastCall(System.currentTimeMillis());
        data.serviceUsers.remove(user);
        data.serviceUsers.add(user);
        write();
    }

    public synchronized CallStat[] getDependencies(String service, int version) throws Exception {
        ServiceInfo i = new ServiceInfo();
        i.setServiceName(service);
        i.setServiceVersion(version);
        // Keeps users whose service equals the requested one under SERVICE_ORDER and returns their
        // call stats.
        List<CallStat> s = data.serviceUsers.stream().filter(u->SERVICE_ORDER.compare(u.s, i) == 0).map(ServiceUser::getC).collect(Collectors.toList());

        return s.toArray(new CallStat[s.size()]);
    }

    public synchronized void addRealm(Realm svc) throws Exception {
        // A realm whose name already exists throws and nothing is written.
        if(data.realms.add(svc)){
            write();
        }else{
            throw new RuntimeException("Realm " + svc.getName() + " already exsists");
        }
    }

    public synchronized Realm[] getAllRealms() throws Exception {
        return data.realms.toArray(new Realm[data.realms.size()]);
    }

    public synchronized ServiceConfig getServiceConfig(String serviceName, int version) throws Exception {
        for(ServiceConfig l : data.serviceConfigs){
            if(l.getServiceName().equalsIgnoreCase(serviceName) && l.getServiceVersion() == version) return l;
        }
        return null;
    }

    public synchronized void upsertServiceConfig(ServiceConfig config) throws Exception {
        // Drops the first stored config with the same name (ignoring case) and version before the
        // remove and add below.
        Iterator<ServiceConfig> i = data.serviceConfigs.iterator();
        while(i.hasNext()){
            ServiceConfig s = i.next();
            if(s.getServiceName().equalsIgnoreCase(config.getServiceName()) &&
                    s.getServiceVersion() == config.getServiceVersion()) {
                i.remove();
                break;
            }
        }
        data.serviceConfigs.remove(config);
        data.serviceConfigs.add(config);
        write();
    }

    public synchronized Map<String, ServicePing> getServiceInstances(String serviceName, int version) throws Exception {
        Map<String, ServicePing> pings = new HashMap<>();
        ServiceInfo info = new ServiceInfo();
        info.setServiceName(serviceName);
        info.setServiceVersion(version);
        // Selects pings that compare equal to the requested service and version; keyed by id, so a
        // later ping with the same id overwrites an earlier one in the map.
        data.servicePings.stream().filter(p->p.compareTo(info) == 0).forEach(p->pings.put(p.getId(), p));
        return pings;
    }

    public synchronized void newServiceInstance(ServicePing ping) throws Exception {
        for(int i = 0; i < data.servicePings.size(); i++){
            // An id already present returns without adding or writing.
            if(data.servicePings.get(i).getId().equals(ping.getId())) return; //instance already registered

        }
        data.servicePings.add(ping);
        write();
    }

    public synchronized void delServiceInstance(ServicePing ping) throws Exception {
        // Removes the first ping with the same id and saves; an unknown id changes nothing and
        // writes nothing.
        for(int i = 0; i < data.servicePings.size(); i++){
            if(data.servicePings.get(i).getId().equals(ping.getId())) {
                data.servicePings.remove(i);
                write();
                return;
            }

        }
    }

    public synchronized ServicePing[] getAllServiceInstances() throws Exception {
        return data.servicePings.toArray(new ServicePing[data.servicePings.size()]);
    }
}
