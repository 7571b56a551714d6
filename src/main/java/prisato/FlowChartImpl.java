package prisato;

import java.io.Serializable;

/**
 * The flow chart that an action is made in.
 */
public class FlowChartImpl implements Serializable {
}
