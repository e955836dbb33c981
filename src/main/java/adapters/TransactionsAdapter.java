/*
 * Binds each transaction into a row and drives paging from the bind step. Binding the final row
 * checks the static isLoading flag and the callback's offset, then asks the callback for the next
 * page. The callback appends rows to the same list this adapter holds. Because isLoading is
 * static, every instance of the adapter shares it.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.reader.entities.TransactionEntity;
import com.harikrishnan.learners.R;

import java.util.ArrayList;

/**
 * Rows of the sales transactions list. Binding the last row asks the callback for the next page
 * while the pages so far came back full.
 */
public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder> {
    /** Rows the server sends per page; TransactionsFragment asks for and advances by the same count. */
    private static final int PAGE_SIZE = 12;

    /** Set while a page is asked for; the fragment's load task clears it when it ends. */
    public static boolean isLoading = false;

    /**
     * The context is used both to inflate rows and to start Glide loads.
     */
    private final Context context;
    private final ArrayList<TransactionEntity> transactions;
    private final AdapterCallback callback;

    /**
     * getOffset is read on every bind of the last row and compared with the row count.
     * loadTransactions(true) is the request for the next page.
     */
    public interface AdapterCallback {
        int getOffset();

        void loadTransactions(boolean loadingMore);
    }

    public TransactionsAdapter(Context context, ArrayList<TransactionEntity> transactions, AdapterCallback callback) {
        this.context = context;
        this.transactions = transactions;
        this.callback = callback;
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.transaction_item, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        TransactionEntity transaction = transactions.get(position);
        holder.userName.setText(transaction.getUserName());
        holder.userPhone.setText(transaction.getUserPhone());
        holder.items.setText(transaction.getItems());
        holder.amount.setText(transaction.getAmount());
        holder.status.setText(transaction.getStatus());
        holder.channel.setText(transaction.getChannel());
        holder.date.setText(transaction.getDate());
        holder.txnId.setText(transaction.getTxnId());
        holder.orderId.setText(transaction.getOrderId());
        // The placeholder shows until the picture loads, and circleCrop makes the picture round.
        Glide.with(context).load(transaction.getProfilePicUrl())
                .placeholder(R.drawable.ic_profile_placeholder).circleCrop().into(holder.profilePic);

        // A full last page means the server may hold more rows.
        if (position == getItemCount() - 1 && !isLoading && getItemCount() >= callback.getOffset() + PAGE_SIZE) {
            // The flag is set before the call, so rebinding the last row during the load asks for
            // nothing more.
            isLoading = true;
            callback.loadTransactions(true);
        }
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        final ImageView profilePic;
        final TextView userName, userPhone, items, amount, status, channel, date, txnId, orderId;

        TransactionViewHolder(View view) {
            super(view);
            profilePic = view.findViewById(R.id.transaction_profile_pic);
            userName = view.findViewById(R.id.transaction_user_name);
            userPhone = view.findViewById(R.id.transaction_user_phone);
            items = view.findViewById(R.id.transaction_items);
            amount = view.findViewById(R.id.transaction_amount);
            status = view.findViewById(R.id.transaction_status);
            channel = view.findViewById(R.id.transaction_channel);
            date = view.findViewById(R.id.transaction_date);
            txnId = view.findViewById(R.id.transaction_txn_id);
            orderId = view.findViewById(R.id.transaction_order_id);
        }
    }
}
