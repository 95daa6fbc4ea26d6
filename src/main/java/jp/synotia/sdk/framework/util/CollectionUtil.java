package jp.synotia.sdk.framework.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * コレクションユーティリティクラス
 */
public class CollectionUtil {

    /** 条件判定のためのインターフェース */
    public interface Predicate<T> {
        /**
         * 要素が条件を満たしているか判定
         * @param t 要素
         * @return 条件を満たしていればtrue
         */
        public boolean test(T t);
    }

    /**
     * 条件を満たす要素を列挙
     * @param collection コレクション
     * @param predicate 任意の条件
     * @return 条件を満たした要素のリスト
     * @exception NullPointerException collectionまたはpredicateがnull
     */
    public static <T> Collection<T> findAll(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null || predicate == null) {
            throw new NullPointerException("list or predicate is null");
        }
        // Capacity matches the input so the list never grows, even if every element matches. The
        // result is a new list in iteration order, and the input is never changed.
        ArrayList<T> foundList = new ArrayList<T>(collection.size());
        for (T t : collection) {
            if (predicate.test(t)) {
                foundList.add(t);
            }
        }
        return foundList;
    }
}
