package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An error written into the JSON output in place of the items that could not be converted.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent = true)
public class ErrorInfo {

    private String message;
    private String exceptionType;
    private String fileName;

    /**
     * The message falls back to the exception's class name when it has none.
     */
    public ErrorInfo(Exception exception) {
        message = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getName();
        exceptionType = exception.getClass().getSimpleName();
    }
}
