/*
 * Lombok-generated mutable holder with fluent accessors for a list of path segments, which starts
 * empty, plus parent path and key strings.
 */
package hdi.edi.csv;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedReturnValue")
@Data
@Accessors(fluent=true)
public class KeyPath {
	private List<String> path = new ArrayList<>();
	private String parentPath;
	private String nodeKey;
	private String objectKey;
	private String nodeName;
}
