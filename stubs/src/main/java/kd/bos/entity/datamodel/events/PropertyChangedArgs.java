// Stand-in for the host platform: PropertyChangedArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
}
