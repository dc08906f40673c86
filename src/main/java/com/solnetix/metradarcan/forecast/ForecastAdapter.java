/*
 * Binds a list of Forecast objects to forecast_row views for a list widget. getView reuses or
 * inflates a row, fills the day and night texts, and resolves the icon through
 * Forecast.buscarIcono. It then shows or hides the min, max and rain-probability views for each
 * item. Rows are recycled, so each optional view is set to VISIBLE or GONE on every call, never
 * left as before.
 */
package com.solnetix.metradarcan.forecast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnetix.metradarcan.R;

import java.util.ArrayList;

public class ForecastAdapter extends BaseAdapter {
	private static LayoutInflater inflater = null;
	private Context context;
	/**
	 * Overwritten on every getView call with the most recently decoded icon bitmap.
	 */
	private Bitmap imagen;
	private ArrayList<Forecast> lista;

	public ForecastAdapter(Context context, ArrayList<Forecast> lista) {
		this.context = context;
		this.lista = lista;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return lista.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Actualiza cada uno de las filas.
	 */
	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled convertView is reused as is. Only a fresh row is inflated from forecast_row.
		if (convertView == null)
			view = inflater.inflate(R.layout.forecast_row, null);

		TextView forecast = (TextView) view.findViewById(R.id.tvforecast);
		TextView titulotoday = (TextView) view.findViewById(R.id.tvtitulotoday);
		TextView textotoday = (TextView) view.findViewById(R.id.tvtextotoday);
		TextView titulotonight = (TextView) view
				.findViewById(R.id.tvtitulotonight);
		TextView textotonight = (TextView) view
				.findViewById(R.id.tvtextotonight);
		ImageView icon = (ImageView) view.findViewById(R.id.ivicon);
		TextView min = (TextView) view.findViewById(R.id.tvmin);
		TextView max = (TextView) view.findViewById(R.id.tvmax);
		TextView problluvia = (TextView) view.findViewById(R.id.tvproblluvia);
		ImageView problluvia_icon = (ImageView) view
				.findViewById(R.id.ivproblluvia);

		Forecast fc = lista.get(position);

		// Cargamos los datos
		if (fc.getTitulo_pred() == null || fc.getTitulo_pred().equals("Today")) {
			// The section header appears on rows whose day title is null or exactly "Today". Other
			// rows set it to GONE so a recycled header row does not keep it.
			forecast.setVisibility(View.VISIBLE);
			forecast.setText(context.getString(R.string.s_titleForecast));
		} else {
			forecast.setVisibility(View.GONE);
		}
		titulotoday.setText(fc.getTitulo_pred());
		textotoday.setText(fc.getTexto_pred());
		titulotonight.setText(fc.getTitulo_pred_tonight());
		textotonight.setText(fc.getTexto_pred_tonight());
		// Cargamos el icono
		int icono = Forecast.buscarIcono(fc.getImagen_url());
		// When there is no matching icon the ImageView is cleared, so a recycled row does not keep
		// its earlier bitmap.
		if (icono != 0) {
			// Decodes the drawable into a new Bitmap on every bind.
			imagen = BitmapFactory.decodeResource(context.getResources(), icono);
			if (imagen != null)
				icon.setImageBitmap(imagen);
		} else
			icon.setImageDrawable(null);
		// Cargamos los demas valores: min, max y prob. lluvia
		if (fc.getTemp_min().equals(""))
			min.setVisibility(View.GONE);
		else {
			// Assumes temp_min is non-null. Only the empty string hides the view, and any other
			// text, even blanks, is shown.
			min.setText(fc.getTemp_min());
			min.setVisibility(View.VISIBLE);
		}
		if (fc.getTemp_max().equals(""))
			max.setVisibility(View.GONE);
		else {
			max.setText(fc.getTemp_max());
			max.setVisibility(View.VISIBLE);
		}
		// The "%" test decides visibility. For example, "40%" shows the text and the drops icon,
		// while "" or "N/A" hides both. Assumes prob_lluvia is non-null.
		if (!fc.getProb_lluvia().contains("%")) {
			problluvia.setVisibility(View.GONE);
			problluvia_icon.setVisibility(View.GONE);
		} else {
			problluvia.setText(fc.getProb_lluvia());
			// The drops icon is set only on this branch. The hide branch leaves whatever image the
			// row had but makes it GONE.
			problluvia_icon.setImageResource(R.drawable.gotas_lluvia);
			problluvia.setVisibility(View.VISIBLE);
			problluvia_icon.setVisibility(View.VISIBLE);
		}
		return view;
	}
}
