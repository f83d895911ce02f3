// Stand-in for the host platform: ServiceFactory, written from its callers.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.standin.CallLog;

/**
 * Hands out platform services: the implementation registered for the type, else the stand-in's own (code rules),
 * else one that records each call and answers empty (services that are not rebuilt).
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ICodeRuleService.class, new CodeRuleServiceImp());
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, CallLog::proxy));
    }

    /** Registers the implementation handed out for a service type. */
    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }
}
