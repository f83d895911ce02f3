// Stand-in for the host platform: CompareTypeDto, written from its callers.
package kd.bos.entity.filter;

public class CompareTypeDto {
    private final String id, name;
    public CompareTypeDto(String id, String name) { this.id = id; this.name = name; }
    public String getId() { return id; }
    public String getName() { return name; }
}
