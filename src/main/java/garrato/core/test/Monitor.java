/*
 * Declares version 1 of the monitor service contract. Its one request-response call,
 * lookupServiceStatus, takes an empty VoidHolder and answers an array of ServiceStatus within a
 * 10-second timeout.
 */
package garrato.core.test;

import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;
import garrato.core.annotations.Description;
import garrato.core.annotations.GarraToService;
import garrato.core.annotations.GarraToServiceAPI_RR;
import garrato.core.annotations.GarraToWebInfo;
import garrato.services.core.ServiceStatus;

@GarraToService(version = 1)
@GarraToWebInfo(path = "monitor")
@Description("Core service that allows for monitoring of garrato services")
public interface Monitor
{
    @GarraToServiceAPI_RR(responseType = ServiceStatus.class, timeoutMillis = 10000)
    @GarraToWebInfo(path = "/lookupServiceStatus")
    public void lookupServiceStatus(VoidHolder request, TypedResponseHandler<ServiceStatus[]> handler);
}
