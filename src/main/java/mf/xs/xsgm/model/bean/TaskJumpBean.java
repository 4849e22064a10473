package mf.xs.xsgm.model.bean;

/**
 * RxBus 上的跳转事件：id 2 添加书籍，3 刷新书架，6 刷新阅读时长
 */
public class TaskJumpBean {

    /**
     * Defaults to 0, which none of the listed events uses.
     */
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
