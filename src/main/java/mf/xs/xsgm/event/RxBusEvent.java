package mf.xs.xsgm.event;

/**
 * 书籍活动事件：书籍详情页订阅的事件类型
 */
public class RxBusEvent {
}
