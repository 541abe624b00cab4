package hdi.codeent;

/**
 * What a code's categories look like when shown: a header, the level names and the level values,
 * each path already formatted.
 */
public record CategoriesRenderingInfo(String header, String catLevelNamesPath, String catLevelValuesPath) {
}
