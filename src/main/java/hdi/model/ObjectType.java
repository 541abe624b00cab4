package hdi.model;

/**
 * The kind of top-level object a transaction produces.
 */
public enum ObjectType {
    CLAIM,
    PAYMENT
}
