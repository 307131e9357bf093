// Stand-in for JSCKit's wheel library (jsc.kit.wheel): an item a wheel shows.
package jsc.kit.wheel.base;

public interface IWheel {
    String getShowText();
}
